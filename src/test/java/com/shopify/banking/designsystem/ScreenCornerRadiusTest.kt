/*
 * Reads ScreenCornerRadiusModule's cornerRadius constant at xxhdpi twice. One run uses a Display
 * shadow that reports 96 px rounded corners, and the other uses the default display.
 */
package com.shopify.banking.designsystem

import android.view.Display
import android.view.RoundedCorner
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.shopify.banking.designsystem.screenCornerRadius.rn.ScreenCornerRadiusModule
import com.shopify.testing.JsSideContext
import com.shopify.testing.appModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class ScreenCornerRadiusTest {
  /** A screen whose corners are rounded with a 96 px radius. */
  @Implements(Display::class)
  class RoundedScreen : ShadowDisplay() {
    @Implementation
    fun getRoundedCorner(position: Int): RoundedCorner = RoundedCorner(position, 96, 96, 96)
  }

  private fun cornerRadius(): Any? {
    val js = JsSideContext(ApplicationProvider.getApplicationContext())
    // Display metrics are filled before the module is built, since its px-to-dp conversion reads
    // them.
    DisplayMetricsHolder.initDisplayMetrics(js)
    return js.appModule<ScreenCornerRadiusModule>("ScreenCornerRadius").constants["cornerRadius"]
  }

  @Test
  @Config(shadows = [RoundedScreen::class])
  fun cornerRadiusIsTheScreensCornerRadiusInDp() {
    // At xxhdpi the density is 3, so 96 px / 3 = 32 dp, returned as a Float.
    assertEquals(32f, cornerRadius())
  }

  @Test
  fun aScreenWithoutRoundedCornersGivesZero() {
    // The default display reports no rounded corner, so the constant is 0f.
    assertEquals(0f, cornerRadius())
  }
}
