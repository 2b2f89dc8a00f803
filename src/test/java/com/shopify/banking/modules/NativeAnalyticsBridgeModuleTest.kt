package com.shopify.banking.modules

import androidx.test.core.app.ApplicationProvider
import com.shopify.banking.designsystem.duxinteraction.DuxComponentType
import com.shopify.banking.designsystem.duxinteraction.DuxInteractionCoordinator
import com.shopify.banking.foundation.analytics.NativeAnalyticsCoordinator
import com.shopify.banking.foundation.analytics.ViewAccountNumbersStatus
import com.shopify.testing.JsSideContext
import com.shopify.testing.subscribeToEvents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAnalyticsBridgeModuleTest {
  private val js = JsSideContext(ApplicationProvider.getApplicationContext())

  private fun analyticsBridge(): NativeAnalyticsBridgeModule {
    js.modules += NativeAnalyticsBridgeModule(js)
    return js.getNativeModule("NativeAnalyticsBridge") as NativeAnalyticsBridgeModule
  }

  @Test
  fun buttonPressesAndAccountNumberViewsReachTheJsSide() {
    val events = subscribeToEvents(analyticsBridge())

    DuxInteractionCoordinator.reportInteraction("transfer-button", DuxComponentType.BUTTON, componentValue = "ach")
    NativeAnalyticsCoordinator.reportViewAccountNumbers(1.236, ViewAccountNumbersStatus.SUCCESS)

    assertEquals(listOf("onDuxInteraction", "onViewAccountNumbers"), events.map { it.first })
    val press = events[0].second!!
    assertEquals("transfer-button", press.getString("trackingName"))
    assertEquals(DuxComponentType.BUTTON.key, press.getString("componentType"))
    assertEquals("ach", press.getString("componentValue"))
    assertEquals(1.24, events[1].second!!.getDouble("duration"), 0.0)
    assertEquals("success", events[1].second!!.getString("status"))
  }

  @Test
  fun nothingReachesJsFromAnInvalidatedModule() {
    val module = analyticsBridge()
    val events = subscribeToEvents(module)
    module.invalidate()

    DuxInteractionCoordinator.reportInteraction("transfer-button", DuxComponentType.BUTTON)
    NativeAnalyticsCoordinator.reportViewAccountNumbers(2.0, ViewAccountNumbersStatus.ERROR)

    assertEquals(0, events.size)
  }
}
