/*
 * Tests the "PullDownMenuView" manager, whose openMenu command shows a MenuWindow; the tests take
 * the latest list popup Robolectric saw and read its rows from the list adapter. texts flattens
 * those rows. An item row shows whichever of its section-title and action views is visible, or "-"
 * when neither is. A compact row joins its buttons' texts with "|". Chosen actions arrive as
 * onActionPress events, whose keys are read by keys.
 */
package com.shopify.reactnativepolaris

import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.shopify.reactnativepolaris.pulldownbutton.PullDownMenu
import com.shopify.reactnativepolaris.pulldownbutton.menu.MenuCompactRowView
import com.shopify.reactnativepolaris.pulldownbutton.menu.MenuItemView
import com.shopify.reactnativepolaris.pulldownbutton.menu.MenuWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PullDownMenuTest {
  private val host = PolarisHost()
  private val manager = host.manager<PullDownMenu>("PullDownMenuView")

  private fun action(key: String, title: String, vararg more: Any?) = JavaOnlyMap.of("key", key, "title", title, *more)

  /**
   * Every call mounts a new view under tag 21 with the given title and items. A null title gives
   * no title row.
   */
  private fun open(items: JavaOnlyArray, title: String? = "Order"): MenuWindow {
    val view = host.mount(manager, 21, "title", title, "items", items)
    manager.receiveCommand(view, "openMenu", JavaOnlyArray())
    host.idle()
    return shadowOf(host.app).latestListPopupWindow as MenuWindow
  }

  /**
   * listView is null until the window is shown, so this is only used after open.
   */
  private val MenuWindow.list: ListView get() = listView!!

  /**
   * Passing convertView hands the adapter an existing row to reuse.
   */
  private fun MenuWindow.row(position: Int, convertView: android.view.View? = null) = list.adapter.getView(position, convertView, list)

  private fun MenuItemView.action() = requireViewById<TextView>(R.id.polaris_menu_action)

  private fun MenuWindow.texts() = (0 until list.adapter.count).map { position ->
    when (val row = row(position)) {
      is MenuItemView -> listOf(R.id.polaris_menu_section_title, R.id.polaris_menu_action)
        .map { row.requireViewById<TextView>(it) }.firstOrNull { it.visibility == android.view.View.VISIBLE }?.text?.toString() ?: "-"
      is MenuCompactRowView -> (0 until row.childCount).joinToString("|") { (row.getChildAt(it) as TextView).text }
      else -> "?"
    }
  }

  private fun keys() = host.eventData("onActionPress").map { it!!["key"] }

  @Test
  fun showsSectionsWithIconsSubmenusAndCompactRowsAndSendsTheChosenKey() {
    val menu = open(JavaOnlyArray.of(
      action("share", "Share", "icon", "share"),
      JavaOnlyMap.of("title", "Edit", "items", JavaOnlyArray.of(
        action("dup", "Duplicate"), action("del", "Delete", "destructive", true), action("arch", "Archive", "disabled", true))),
      JavaOnlyMap.of("title", "Move", "display", "submenu", "items", JavaOnlyArray.of(action("top", "To top"))),
      JavaOnlyMap.of("compact", "icons-with-labels", "items", JavaOnlyArray.of(action("cut", "Cut", "icon", "apps-filled"), action("copy", "Copy"))),
    ))
    assertTrue(menu.isShowing)
    // The menu title comes first, and separators stand between sections. A submenu section shows
    // only its title, and the compact section fills a single row, giving eleven rows in all.
    assertEquals(listOf("Order", "Share", "-", "Edit", "Duplicate", "Delete", "Archive", "-", "Move", "-", "Cut|Copy"), menu.texts())
    // Index 0 of compoundDrawablesRelative is the start drawable, set from the share icon.
    assertNotNull((menu.row(1) as MenuItemView).action().compoundDrawablesRelative[0])
    // A destructive action is coloured with text_critical.
    assertEquals(ContextCompat.getColor(host.app, R.color.text_critical), (menu.row(5) as MenuItemView).action().currentTextColor)

    // performClick returns false when no click listener is set. So the disabled Archive row has
    // none and sends no key.
    assertFalse((menu.row(6) as MenuItemView).action().performClick())
    assertEquals(emptyList<Any>(), keys())

    (menu.row(8) as MenuItemView).action().performClick()
    // Row 8 is the Move title, and clicking it shows the submenu with a back row at position 0.
    // Going back restores the eleven rows, and opening Move again puts To top at row 2.
    assertEquals(listOf("Move", "-", "To top"), menu.texts())
    (menu.row(0) as MenuItemView).action().performClick()
    assertEquals(11, menu.list.adapter.count)
    (menu.row(8) as MenuItemView).action().performClick()
    (menu.row(2) as MenuItemView).action().performClick()
    assertEquals(listOf("top"), keys())
    // Choosing an action dismisses the window.
    assertFalse(menu.isShowing)

    // A second open builds a new window, with Share at row 1 under the default title. Keys
    // accumulate across both menus.
    val again = open(JavaOnlyArray.of(action("share", "Share")))
    (again.row(1) as MenuItemView).action().performClick()
    assertEquals(listOf("top", "share"), keys())
  }

  @Test
  fun aRecycledRowDropsTheEarlierRowsListener() {
    val menu = open(JavaOnlyArray.of(action("share", "Share"), action("arch", "Archive", "disabled", true)))
    // Position 2, the disabled Archive, is rendered into the view used for Share at position 1.
    // Archive must not keep Share's listener.
    val recycled = menu.row(2, menu.row(1)) as MenuItemView
    assertEquals("Archive", recycled.action().text.toString())
    assertFalse(recycled.action().performClick())
    assertEquals(emptyList<Any>(), keys())
  }

  @Test
  fun iconsOnlyCompactRowsHaveNoLabelsAndChooseTheirAction() {
    val menu = open(JavaOnlyArray.of(JavaOnlyMap.of("compact", "icons-only", "items", JavaOnlyArray.of(
      action("cut", "Cut", "icon", "apps-filled"), action("copy", "Copy", "icon", "no-such-icon")))), title = null)
    val row = menu.row(0) as MenuCompactRowView
    val buttons = (0 until row.childCount).map { row.getChildAt(it) as TextView }
    // Buttons in an icons-only row carry no text, only a content description holding the title.
    assertEquals(listOf("", ""), buttons.map { it.text.toString() })
    assertEquals(listOf("Cut", "Copy"), buttons.map { it.contentDescription })
    // Index 1 is the top drawable. It is set for a known icon name and absent for an unknown one.
    assertNotNull(buttons[0].compoundDrawablesRelative[1])
    assertNull(buttons[1].compoundDrawablesRelative[1])
    buttons[1].performClick()
    assertEquals(listOf("copy"), keys())
  }
}
