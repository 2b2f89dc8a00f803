/*
 * Tests three native modules and the font registration of the app's packages against a
 * PolarisHost. Bold text is driven through the app's Configuration.fontWeightAdjustment.
 * setFontWeightAdjustment changes it silently, while changeFontWeightAdjustment also broadcasts a
 * configuration change and drains the looper, so the module can react and send "boldTextChanged"
 * device events. The long-press test swaps in a ViewConfiguration shadow. The haptic tests read
 * the last feedback constant performed on the activity's content view.
 */
package com.shopify.reactnativepolaris

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.res.ResourcesCompat
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.views.text.ReactFontManager
import com.shopify.reactnativepolaris.accessibilityInfo.AccessibilityInfoNativeModule
import com.shopify.reactnativepolaris.hapticFeedback.HapticFeedbackNativeModule
import com.shopify.reactnativepolaris.longPressTimeout.LongPressTimeoutNativeModule
import com.shopify.testing.PromiseResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class PolarisModulesTest {
  private val host = PolarisHost()

  /**
   * Calls getIsBoldTextEnabled with a fresh PromiseResult and returns whatever it resolved.
   */
  private fun AccessibilityInfoNativeModule.boldText() = PromiseResult().also { getIsBoldTextEnabled(it.promise) }.resolved

  private fun setFontWeightAdjustment(adjustment: Int) {
    val resources = host.app.resources
    // A copy of the current configuration keeps every other field, so only the weight adjustment
    // changes in the resources the app reads.
    @Suppress("DEPRECATION")
    resources.updateConfiguration(
      Configuration(resources.configuration).apply { fontWeightAdjustment = adjustment }, resources.displayMetrics)
  }

  private fun changeFontWeightAdjustment(adjustment: Int) {
    setFontWeightAdjustment(adjustment)
    host.app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
    host.idle()
  }

  /** The module as the app starts it, on a device without bold text. */
  private fun startedModule() = (host.module("AccessibilityInfoNativeModule") as AccessibilityInfoNativeModule).also {
    // The weight is set to 0 before initialize, so the module starts from "not bold" and later
    // changes are compared with that.
    setFontWeightAdjustment(0)
    it.initialize()
    host.idle()
  }

  private fun boldTextEvents() = host.js.deviceEventsNamed("boldTextChanged").map { (it as ReadableMap).getBoolean("isBoldTextEnabled") }

  @Test
  fun boldTextFollowsTheFontWeightAdjustment() {
    val module = startedModule()
    assertEquals(false, module.boldText())
    // An adjustment of 300 reads as bold and sends one event with true.
    changeFontWeightAdjustment(300)
    assertEquals(true, module.boldText())
    assertEquals(listOf(true), boldTextEvents())
  }

  @Test
  fun boldTextChangesAreSentOnlyWhenTheWeightChangesAndANegativeOneIsNotBold() {
    val module = startedModule()
    // Setting the same 0 again sends nothing.
    changeFontWeightAdjustment(0)
    assertEquals(emptyList<Boolean>(), boldTextEvents())
    // An adjustment of -100 is not bold, yet one event with false is sent. An event follows any
    // change of weight, not only a change of the bold answer.
    changeFontWeightAdjustment(-100)
    assertEquals(false, module.boldText())
    assertEquals(listOf(false), boldTextEvents())
    // A module torn down with its React instance no longer follows the setting.
    module.invalidate()
    changeFontWeightAdjustment(300)
    // After invalidate, the change to 300 sends nothing more.
    assertEquals(listOf(false), boldTextEvents())
  }

  /** A device whose long-press timeout is not Robolectric's default (500 ms). */
  @Implements(ViewConfiguration::class)
  class ShadowSlowLongPressViewConfiguration {
    companion object {
      const val LONG_PRESS_TIMEOUT = 1234

      @JvmStatic @Implementation fun getLongPressTimeout() = LONG_PRESS_TIMEOUT
    }
  }

  @Test
  @Config(shadows = [ShadowSlowLongPressViewConfiguration::class])
  fun longPressTimeoutIsTheSystemOne() {
    val module = host.module("LongPressTimeoutNativeModule") as LongPressTimeoutNativeModule
    val result = PromiseResult().also { module.getDeviceLongPressTimeout(it.promise) }
    // The module resolves with the system's value as the shadow reports it.
    assertEquals(ShadowSlowLongPressViewConfiguration.LONG_PRESS_TIMEOUT, result.resolved)
  }

  @Test
  fun hapticFeedbackTypesPerformTheirConstantsOnTheContentView() {
    val module = host.module("HapticFeedbackNativeModule") as HapticFeedbackNativeModule
    val content = shadowOf(host.activity.findViewById<View>(android.R.id.content))
    val expected = listOf(
      HapticFeedbackConstants.CONFIRM, HapticFeedbackConstants.REJECT, HapticFeedbackConstants.LONG_PRESS,
      HapticFeedbackConstants.TEXT_HANDLE_MOVE, HapticFeedbackConstants.TEXT_HANDLE_MOVE,
    )
    // Types 0 to 4 map in order to CONFIRM, REJECT, LONG_PRESS and then TEXT_HANDLE_MOVE twice.
    // Each result is read right after its request.
    val performed = (0..4).map { module.requestHapticFeedback(it); content.lastHapticFeedbackPerformed() }
    assertEquals(expected, performed)
  }

  @Test
  fun unknownHapticTypesAndAMissingActivityPerformNothing() {
    val module = host.module("HapticFeedbackNativeModule") as HapticFeedbackNativeModule
    val content = shadowOf(host.activity.findViewById<View>(android.R.id.content))
    module.requestHapticFeedback(99)
    // The value -1 shows that no feedback was performed for the unknown type.
    assertEquals(-1, content.lastHapticFeedbackPerformed())
    // With the host destroyed there is no current activity, so even a known type performs nothing.
    host.js.onHostDestroy()
    module.requestHapticFeedback(0)
    assertEquals(-1, content.lastHapticFeedbackPerformed())
  }

  @Test
  fun packageRegistersTheInterFontFamily() {
    // Only the side effect of building the app's modules is wanted here, and the module itself is
    // dropped.
    host.module("LongPressTimeoutNativeModule")
    val fonts = ReactFontManager.getInstance()
    val inter = shadowOf(fonts.getTypeface("Inter", Typeface.BOLD, host.app.assets)).fontDescription
    val unregistered = shadowOf(fonts.getTypeface("NoSuchFamily", Typeface.BOLD, host.app.assets)).fontDescription
    assertEquals("NoSuchFamily", unregistered.familyName)
    assertEquals(shadowOf(ResourcesCompat.getFont(host.app, R.font.inter)).fontDescription.familyName, inter.familyName)
    // The registered family resolves to the bundled font, so the typeface carries that font's
    // family name rather than "Inter". An unknown family keeps the name it was asked for.
    assertNotEquals("Inter", inter.familyName)
  }
}
