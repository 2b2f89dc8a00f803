/*
 * Calls VisibleWindowFrameModule.getVisibleWindowFrame twice. The first call, with no activity on
 * the JS-side context, expects a rejection with E_NO_ACTIVITY. The second, after a host activity
 * is resumed, expects a frame in dp that matches the configured w360dp-h640dp screen.
 */
package com.shopify.banking.designsystem

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.shopify.banking.designsystem.visiblewindowframe.rn.VisibleWindowFrameModule
import com.shopify.testing.JsSideContext
import com.shopify.testing.appModule
import com.shopify.testing.PromiseResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class VisibleWindowFrameModuleTest {
  @Test
  fun getVisibleWindowFrameResolvesTheFrameInDpAndRejectsWithoutAnActivity() {
    val js = JsSideContext(ApplicationProvider.getApplicationContext())
    // Metrics are filled before the calls so the frame in px can be converted to dp.
    DisplayMetricsHolder.initDisplayMetrics(js)
    val module = js.appModule<VisibleWindowFrameModule>("VisibleWindowFrameModule")

    val withoutActivity = PromiseResult()
    module.getVisibleWindowFrame(withoutActivity.promise)
    assertEquals("E_NO_ACTIVITY", withoutActivity.rejectCode)

    // Resuming the host makes this activity the current one, whose window the module measures.
    js.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    val result = PromiseResult()
    module.getVisibleWindowFrame(result.promise)
    val frame = result.resolved as ReadableMap
    // At xxhdpi a 1080 x 1920 px window divided by 3 gives 360 x 640 dp, with its origin at 0, 0.
    assertEquals(
      listOf(0.0, 0.0, 360.0, 640.0),
      listOf("left", "top", "width", "height").map { frame.getDouble(it) },
    )
  }
}
