/*
 * Checks that analytics from native code reach JS as events of the bridge module. A press on a
 * button view built with Compose and a direct call to the analytics coordinator each add one event
 * for subscribers, and after the module is invalidated neither adds any. pressButton builds the
 * button through its view manager the way React Native would, finds the one semantics node that
 * has a role, and invokes that node's click action.
 */
package com.shopify.banking.modules

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.shopify.banking.designsystem.button.rn.NeobankButtonViewManager
import com.shopify.banking.designsystem.duxinteraction.DuxComponentType
import com.shopify.banking.designsystem.duxinteraction.DuxInteractionCoordinator
import com.shopify.banking.foundation.analytics.NativeAnalyticsCoordinator
import com.shopify.banking.foundation.analytics.ViewAccountNumbersStatus
import com.shopify.testing.JsSideContext
import com.shopify.testing.appModule
import com.shopify.testing.subscribeToEvents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAnalyticsBridgeModuleTest {
  private val js = JsSideContext(ApplicationProvider.getApplicationContext())

  /**
   * Each call registers a new module and returns the instance the context hands out by name.
   */
  private fun analyticsBridge(): NativeAnalyticsBridgeModule {
    js.modules += js.appModule<NativeAnalyticsBridgeModule>("NativeAnalyticsBridge")
    return js.getNativeModule("NativeAnalyticsBridge") as NativeAnalyticsBridgeModule
  }

  /** JS shows a NeobankButtonView with a tracking name; the user presses it. */
  private fun pressButton(vararg props: Any) {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    DisplayMetricsHolder.initDisplayMetrics(activity)
    val main = MessageQueueThreadSpec.mainThreadSpec()
    // Both queues run on the main looper, so work posted by the Compose view runs when the looper
    // idles.
    js.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main)) { throw it })
    val view = NeobankButtonViewManager().createView(2, ThemedReactContext(js, activity, null, 1), ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, JSResponderHandler())
    js.views[2] = view
    activity.setContentView(view)
    shadowOf(Looper.getMainLooper()).idle()
    // The view's first child is a group whose first child is the Compose root; RootForTest exposes
    // the semantics tree, so the click can be invoked without synthetic touches.
    val root = (view.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
    // With merging on, the button's semantics are one node; single() fails unless exactly one node
    // has a Role.
    root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
      .single { it.config.getOrNull(SemanticsProperties.Role) != null }
      .config[SemanticsActions.OnClick].action!!.invoke()
    // This idle delivers any work the click posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun buttonPressesAndAccountNumberViewsReachTheJsSide() {
    // The subscription records (event name, payload) pairs in order of arrival.
    val events = subscribeToEvents(analyticsBridge())

    pressButton("label", "Transfer", "trackingName", "transfer-button", "componentValue", "ach")
    // The account numbers report goes straight through the coordinator; no view is involved.
    NativeAnalyticsCoordinator.reportViewAccountNumbers(1.236, ViewAccountNumbersStatus.SUCCESS)

    assertEquals(listOf("onDuxInteraction", "onViewAccountNumbers"), events.map { it.first })
    val press = events[0].second!!
    assertEquals("transfer-button", press.getString("trackingName"))
    assertEquals(DuxComponentType.BUTTON.key, press.getString("componentType"))
    assertEquals("ach", press.getString("componentValue"))
    // 1.236 is expected to arrive as 1.24, rounded to two decimals; the delta of 0 demands the
    // exact value.
    assertEquals(1.24, events[1].second!!.getDouble("duration"), 0.0)
    assertEquals("success", events[1].second!!.getString("status"))
  }

  @Test
  fun nothingReachesJsFromAnInvalidatedModule() {
    val module = analyticsBridge()
    val events = subscribeToEvents(module)
    // The module is invalidated after subscribing, so any event would still be recorded if it were
    // sent.
    module.invalidate()

    DuxInteractionCoordinator.reportInteraction("transfer-button", DuxComponentType.BUTTON)
    NativeAnalyticsCoordinator.reportViewAccountNumbers(2.0, ViewAccountNumbersStatus.ERROR)

    // Neither the interaction report nor the account numbers report may produce an event.
    assertEquals(0, events.size)
  }
}
