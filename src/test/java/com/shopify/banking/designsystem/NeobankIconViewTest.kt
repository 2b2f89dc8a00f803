/*
 * Creates NeobankIconView through its view manager with the given props, lays it out at 36 x 36 px
 * and inspects its drawable. A known name gives that icon as a bitmap tinted by the color prop
 * with SRC_IN, while an unknown name gives no bitmap. The JS-side context's message queues all run
 * on the main looper and are set up once, when the test instance is built.
 */
package com.shopify.banking.designsystem

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.shopify.banking.designsystem.icons.rn.NeobankIconView
import com.shopify.banking.designsystem.icons.rn.NeobankIconViewManager
import com.shopify.testing.JsSideContext
import com.shopify.testing.appViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NeobankIconViewTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val js = JsSideContext(activity.application).apply {
    val main = MessageQueueThreadSpec.mainThreadSpec()
    // Both queues in the spec are the main thread, so work the view posts runs when mount idles
    // the looper; errors are rethrown to fail the test.
    initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main)) { throw it })
  }
  private val manager by lazy { js.appViewManager<NeobankIconViewManager>("NeobankIconView") }

  /** Creates the view with its props as React Native does and lays it out at 36 x 36 px. */
  private fun mount(vararg props: Any?): NeobankIconView {
    val themed = ThemedReactContext(js, activity, null, 1)
    // 4 is the React tag, and the props map becomes the view's initial props.
    val view = manager.createView(4, themed, ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, JSResponderHandler())
    activity.setContentView(view, ViewGroup.LayoutParams(36, 36))
    shadowOf(Looper.getMainLooper()).idle()
    return view
  }

  @Test
  fun nameShowsThatIconTintedByColorAndAnUnknownNameShowsNone() {
    // JavaScript sends processed colours as numbers.
    val icon = mount("name", "airplane", "color", Color.RED.toDouble())
    val bitmap = (icon.drawable as BitmapDrawable).bitmap
    // Inset by 2/36 of the side on each edge.
    assertEquals(32, bitmap.width)
    // Robolectric's bitmap description names the resource the bitmap was decoded from, which
    // identifies the icon; the description is also the failure message.
    assertTrue(shadowOf(bitmap).description, shadowOf(bitmap).description.contains("ic_neobank_airplane"))
    // The filter is compared by value, by colour and by mode.
    assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), icon.colorFilter)

    // Mounting again replaces the first view; a null drawable and a bitmap drawable without a
    // bitmap both pass, but any other drawable type fails the cast.
    assertNull((mount("name", "no-such-icon").drawable as BitmapDrawable?)?.bitmap)
  }
}
