/*
 * Dispatches window insets to the activity's decor view and checks that the module turns the IME
 * inset into keyboardDidChangeFrame device events whose height is in dp. Display metrics are
 * initialised at xxhdpi before the module is registered, so the pixel-to-dp conversion uses that
 * density.
 */
package com.shopify.banking.modules

import android.app.Activity
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.shopify.testing.JsSideContext
import com.shopify.testing.appModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class KeyboardHeightChangeModuleTest {
  private val js = JsSideContext(ApplicationProvider.getApplicationContext())
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  init {
    DisplayMetricsHolder.initDisplayMetrics(activity)
    js.modules += js.appModule<KeyboardHeightChangeModule>("KeyboardHeightChangeModule")
    // The lookup happens before the host resumes; its return value is not needed.
    js.getNativeModule("KeyboardHeightChangeModule")
    js.onHostResume(activity)
  }

  private fun imeInsets(imeBottomPx: Int) {
    val insets = WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeBottomPx))
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, 48))
      .build()
    activity.window.decorView.dispatchApplyWindowInsets(insets.toWindowInsets())
  }

  private fun heights() = js.deviceEventsNamed("keyboardDidChangeFrame")
    .map { (it as ReadableMap).getMap("endCoordinates")!!.getDouble("height") }

  @Test
  fun imeInsetsBecomeKeyboardFrameEventsInDp() {
    imeInsets(900)
    // At xxhdpi (density 3), the 900 px IME inset minus the 48 px system bar inset is 852 px,
    // which is 284 dp.
    assertEquals(listOf(284.0), heights())
    // The same height again and the keyboard closing send nothing; opening again does.
    imeInsets(900)
    imeInsets(0)
    imeInsets(900)
    assertEquals(listOf(284.0, 284.0), heights())
    val event = js.deviceEventsNamed("keyboardDidChangeFrame").first() as ReadableMap
    // The first event carries the easing name as well as the height.
    assertEquals("keyboard", event.getString("easing"))
  }
}
