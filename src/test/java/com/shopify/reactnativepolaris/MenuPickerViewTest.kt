/*
 * Tests the "MenuPickerView" manager, whose sections or items props become rows of a popup
 * ListView opened by the LAUNCH_MENU command. Rows are read back through the list's adapter.
 * labels renders every position and writes "-" for any row that is not a TextView. click performs
 * an item click and then drains the looper. Chosen values come back as onActionPress events, and
 * opening and closing as onMenuStateChange events, both read through PolarisHost.eventData.
 */
package com.shopify.reactnativepolaris

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.shopify.reactnativepolaris.menupicker.MenuPickerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuPickerViewTest {
  private val host = PolarisHost()
  private val manager = host.manager<MenuPickerView>("MenuPickerView")

  /**
   * Extra key-value pairs passed in more, such as submenu or disabled, are appended to the item
   * map.
   */
  private fun item(value: String, label: String, vararg more: Any?) = JavaOnlyMap.of("value", value, "label", label, *more)

  /**
   * Builds three sections: two plain items, an empty section, and a titled submenu section. In
   * that last section, Citrus has its own submenu and Date is disabled.
   */
  private fun sections() = JavaOnlyArray.of(
    JavaOnlyMap.of("items", JavaOnlyArray.of(item("a", "Apple"), item("b", "Banana"))),
    JavaOnlyMap.of("items", JavaOnlyArray.of()),
    JavaOnlyMap.of("title", "More", "display", "submenu", "items", JavaOnlyArray.of(
      item("c", "Citrus", "submenu", JavaOnlyArray.of(item("l", "Lemon"))), item("d", "Date", "disabled", true))),
  )

  private fun list(): ListView {
    // Descends through first children from the latest popup's content view until it finds a
    // ListView. Any non-group met on the way fails the cast.
    var view: View = shadowOf(host.app).latestPopupWindow.contentView
    while (view !is ListView) view = (view as ViewGroup).getChildAt(0)
    return view
  }

  private fun labels() = list().adapter.let { adapter ->
    (0 until adapter.count).map { (adapter.getView(it, null, list()) as? TextView)?.text?.toString() ?: "-" }
  }

  private fun click(position: Int) {
    list().performItemClick(null, position, position.toLong())
    host.idle()
  }

  private fun set(view: MenuPickerView, vararg props: Any?) = manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))

  @Test
  fun picksFromSectionsWithTheSelectedRowCheckedAndDrillsIntoSubmenus() {
    val view = host.mount(manager, 11, "sections", sections(), "selectedItemValue", "b")
    manager.receiveCommand(view, "LAUNCH_MENU", JavaOnlyArray())
    host.idle()
    // The empty section adds no row, and only one separator stands between the first and third
    // sections, giving six rows in all. Citrus carries a trailing arrow for its submenu.
    assertEquals(listOf("Apple", "Banana", "-", "More", "Citrus  ›", "Date"), labels())
    val rows = (0..1).map { list().adapter.getView(it, null, list()) as TextView }
    // Index 2 of compoundDrawablesRelative is the end drawable. Only Banana, which matches
    // selectedItemValue "b", has one.
    assertNull(rows[0].compoundDrawablesRelative[2])
    assertNotNull(rows[1].compoundDrawablesRelative[2])

    // Position 4 is Citrus, which shows its submenu with a back row first. Clicking that back row
    // restores the six top rows.
    click(4)
    assertEquals(listOf("‹  Citrus", "Lemon"), labels())
    click(0)
    assertEquals(6, list().adapter.count)
    click(0)
    // Clicking Apple sends its value once and closes the popup, so the menu state goes from open
    // to closed.
    assertEquals(listOf(mapOf("value" to "a")), host.eventData("onActionPress"))
    assertEquals(listOf(true, false), host.eventData("onMenuStateChange").map { it!!["isMenuOpen"] })
    assertFalse(shadowOf(host.app).latestPopupWindow.isShowing)
  }

  @Test
  fun disabledRowsSendNothingAndTheLastNonEmptyListWins() {
    val view = host.mount(manager, 12, "sections", sections())
    set(view, "items", JavaOnlyArray.of())
    manager.receiveCommand(view, "LAUNCH_MENU", JavaOnlyArray())
    host.idle()
    // An empty items list leaves the sections in place, so there are still six rows.
    assertEquals(6, list().adapter.count)
    // Position 5 is the disabled Date row, and clicking it sends no value.
    click(5)
    assertEquals(emptyList<Any>(), host.eventData("onActionPress"))

    set(view, "items", JavaOnlyArray.of(item("x", "Xigua"), JavaOnlyMap.of("label", "No value")))
    // A non-empty items list replaces the sections. The entry without a value is left out.
    assertEquals(listOf("Xigua"), labels())
  }

  @Test
  fun aTapOpensTheMenuUnlessDisabled() {
    // The view starts disabled, so the first tap opens nothing.
    val view = host.mount(manager, 13, "items", JavaOnlyArray.of(item("a", "Apple")), "disabled", true)
    fun tap() {
      val time = SystemClock.uptimeMillis()
      view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
      view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
      // Virtual time moves past the double-tap timeout, so any tap handling that waits out a
      // possible second tap has already run.
      shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50L))
    }
    tap()
    assertEquals(emptyList<Any>(), host.eventData("onMenuStateChange"))
    set(view, "disabled", false)
    tap()
    assertEquals(listOf(mapOf("isMenuOpen" to true)), host.eventData("onMenuStateChange"))
  }
}
