/*
 * Mounts NeobankButtonView through its React Native view manager inside a ComponentActivity, then
 * reads the Compose semantics tree it hosts. The test checks the rendered label, fires a press and
 * reads the events sent to JS. A fake JS side supplies the React context, records view events and
 * resolves the manager by name. DuxInteractionCoordinator gets a handler that collects tracked
 * interactions into a list. The handler is set on each mount and removed after each test, because
 * the coordinator is shared.
 */
package com.shopify.banking.designsystem

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.shopify.banking.designsystem.button.rn.NeobankButtonView
import com.shopify.banking.designsystem.button.rn.NeobankButtonViewManager
import com.shopify.banking.designsystem.duxinteraction.DuxComponentType
import com.shopify.banking.designsystem.duxinteraction.DuxInteraction
import com.shopify.banking.designsystem.duxinteraction.DuxInteractionCoordinator
import com.shopify.testing.JsSideContext
import com.shopify.testing.appViewManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NeobankButtonViewTest {
  private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  private val js = JsSideContext(activity.application)
  private val manager by lazy { js.appViewManager<NeobankButtonViewManager>("NeobankButtonView") }
  private val interactions = mutableListOf<DuxInteraction>()
  private val handler: (DuxInteraction) -> Unit = { interactions += it }

  @After
  fun tearDown() = DuxInteractionCoordinator.clearInteractionHandler(handler)

  /** Mounts the view as React Native does: created by the manager with its props, then attached. */
  private fun mount(vararg props: Any?): NeobankButtonView {
    // Filled from this activity before the view exists, whose density the dp width check below
    // divides by.
    DisplayMetricsHolder.initDisplayMetrics(activity)
    DuxInteractionCoordinator.setInteractionHandler(handler)
    // A ThemedReactContext takes the React instance's queues; here all of them run on the main looper.
    val main = MessageQueueThreadSpec.mainThreadSpec()
    // The error handler rethrows, so an exception on a queue fails the test instead of being lost.
    js.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main)) { throw it })
    // Wraps the JS-side context with the activity; 1 is the surface id.
    val themed = ThemedReactContext(js, activity, null, 1)
    // 2 is the React tag; the view is registered under the same tag in js.views, and the size
    // event below must report it.
    val view = manager.createView(2, themed, ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, JSResponderHandler())
    js.views[2] = view
    // The width matches the parent and the height wraps, so the button's width is the width of the
    // activity content.
    activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    shadowOf(Looper.getMainLooper()).idle()
    return view
  }

  private fun buttonNode(view: NeobankButtonView): SemanticsNode {
    // The Compose root is expected as the first child of the view's first child; the casts fail if
    // that nesting changes.
    val root = (view.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
    // Searches merged semantics for the single node with a Role, the button; single throws if
    // there is none or more than one.
    return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
      .single { it.config.getOrNull(SemanticsProperties.Role) != null }
  }

  private fun press(view: NeobankButtonView) {
    // Invokes the node's click action directly, as an accessibility click would, then idles the
    // looper so resulting events are sent.
    buttonNode(view).config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The JS callback prop that a native event reaches, per the manager's event registration. */
  private fun jsEventNames() = js.viewEvents.map {
    (manager.exportedCustomDirectEventTypeConstants!![it.name] as Map<*, *>)["registrationName"]
  }

  @Test
  fun propsRenderTheButtonAndPressAndSizeReachJs() {
    val view = mount(
      "label", "Pay", "accessibilityHintText", "Opens checkout",
      "trackingName", "pay_button", "componentValue", "42",
    )

    val node = buttonNode(view)
    // The label and the accessibility hint are joined with a comma into one content description.
    assertEquals(listOf("Pay, Opens checkout"), node.config[SemanticsProperties.ContentDescription])
    val size = js.viewEventsNamed("topContentSizeChange").last()
    assertEquals(2, size.viewTag)
    // Full width by default: the reported width is the host's width, in dp.
    assertEquals(view.width / activity.resources.displayMetrics.density.toDouble(), size.data!!.getDouble("width"), 0.5)
    assertTrue(size.data!!.getDouble("height") > 0)

    press(view)
    // Only size changes and the press reached JS, in that first-seen order.
    assertEquals(listOf("onContentSizeChange", "onButtonPress"), jsEventNames().distinct())
    // One press records one interaction whose name and value come from the trackingName and
    // componentValue props.
    assertEquals(
      listOf(DuxInteraction("pay_button", DuxComponentType.BUTTON, com.shopify.banking.designsystem.duxinteraction.DuxInteractionType.PRESS, "42")),
      interactions,
    )
  }
}
