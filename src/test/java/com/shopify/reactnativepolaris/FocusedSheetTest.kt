/*
 * Tests the "FocusedSheet" view manager, which shows its React children inside a material
 * BottomSheetDialog hosted by a dialog fragment. show mounts the view as visible with the given
 * sheet sizes and adds the child before the view is attached. It then drains the main looper so
 * the fragment commits, finds the fragment by its tag and returns its dialog. The tests compare
 * the sheet's height and BottomSheetBehavior's peek height with the height of the sheet's parent.
 * They also check the safe-area event after window insets are dispatched, and the dismiss event
 * after cancelling.
 */
package com.shopify.reactnativepolaris

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ViewGroupManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.shopify.reactnativepolaris.focusedsheet.FocusedSheetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusedSheetTest {
  /**
   * Display metrics are filled in from the app before the manager is looked up or any view is
   * made. The call leaves them unchanged if they are already set.
   */
  private val host = PolarisHost().also { DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(it.app) }
  /**
   * The cast to ViewGroupManager lets the tests add children through addView, as the renderer
   * does.
   */
  private val manager = host.manager<FocusedSheetView>("FocusedSheet") as ViewGroupManager<FocusedSheetView>

  private fun show(tag: Int, vararg sizes: String, child: View = View(host.themed)): BottomSheetDialog {
    host.mount(manager, tag, "visible", true, "sheetSizes", JavaOnlyArray.of(*sizes), "safeAreaEnabled", true) {
      manager.addView(it, child, 0)
    }
    host.idle()
    val fragment = host.activity.supportFragmentManager.findFragmentByTag("react-native-focused-sheet") as BottomSheetDialogFragment
    return fragment.dialog as BottomSheetDialog
  }

  /**
   * This is the frame the material library puts the content in. The !! fails the test if the
   * dialog has none.
   */
  private val BottomSheetDialog.sheet: FrameLayout get() = findViewById(com.google.android.material.R.id.design_bottom_sheet)!!

  @Test
  fun showsTheChildrenInABottomSheetAndSendsInsetsAndDismiss() {
    val child = TextView(host.themed).apply { text = "Hello" }
    val dialog = show(31, "medium", "large", child = child)
    assertTrue(dialog.isShowing)
    var ancestor = child.parent
    // Walks up from the child until it reaches the sheet or runs out of parents, so the child may
    // sit at any depth inside the sheet.
    while (ancestor != null && ancestor !== dialog.sheet) ancestor = ancestor.parent
    assertTrue(ancestor === dialog.sheet)
    val available = (dialog.sheet.parent as View).height
    // With both sizes, the sheet is as tall as its parent and peeks at half of it. For a 1000 px
    // parent that means height 1000 and peek height 500, halved as an integer.
    assertEquals(available, dialog.sheet.layoutParams.height)
    assertEquals(available / 2, BottomSheetBehavior.from(dialog.sheet).peekHeight)

    // Insets go to the sheet's parent. The event reports the system bars' left 8, right 4 and
    // bottom 48, with top 0, all as doubles.
    ViewCompat.dispatchApplyWindowInsets(dialog.sheet.parent as View, WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(8, 0, 4, 48)).build())
    assertEquals(mapOf("top" to 0.0, "left" to 8.0, "right" to 4.0, "bottom" to 48.0),
      host.eventData("onSafeAreaInsetsChanged").last()!!["safeArea"])

    dialog.cancel()
    host.idle()
    // Cancelling sends exactly one onDismiss, carrying the tag the view was mounted with.
    assertEquals(listOf(31), host.js.viewEventsNamed("onDismiss").map { it.viewTag })
  }

  @Test
  fun aSheetHiddenAgainBeforeItIsAttachedDoesNotOpen() {
    // before runs ahead of attaching, so visible turns false before the view ever reaches a
    // window.
    host.mount(manager, 34, "visible", true, "sheetSizes", JavaOnlyArray.of("medium")) {
      manager.updateProperties(it, ReactStylesDiffMap(JavaOnlyMap.of("visible", false)))
    }
    assertNull(host.activity.supportFragmentManager.findFragmentByTag("react-native-focused-sheet"))
  }

  @Test
  fun largeAloneIsFullHeightAndMediumAloneIsHalf() {
    val large = show(32, "large")
    val available = (large.sheet.parent as View).height
    assertEquals(available, BottomSheetBehavior.from(large.sheet).peekHeight)
    // The large sheet is cancelled and the looper drained before the next show, so only one
    // fragment with the shared tag is open when show looks it up.
    large.cancel()
    host.idle()
    val medium = show(33, "medium")
    // With medium alone, both the height and the peek are half of the parent height measured for
    // the large sheet.
    assertEquals(available / 2, medium.sheet.layoutParams.height)
    assertEquals(available / 2, BottomSheetBehavior.from(medium.sheet).peekHeight)
  }
}
