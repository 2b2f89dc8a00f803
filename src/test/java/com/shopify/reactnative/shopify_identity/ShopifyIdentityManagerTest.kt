/*
 * Checks that the RNMLShopifyIdentityView manager, found among the view managers of the app's
 * packages, paints its view's background with the color prop given when the view is created.
 * ThemedReactContext needs the message queues of the React instance, so they are created and
 * registered on JsSideContext first and destroyed at the end.
 */
package com.shopify.reactnative.shopify_identity

import com.shopify.testing.appPackages
import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.shopify.testing.JsSideContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopifyIdentityManagerTest {
  @Test
  fun colorPropColoursTheView() {
    val app: Application = ApplicationProvider.getApplicationContext()
    val js = JsSideContext(app)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    @Suppress("UNCHECKED_CAST")
    val manager = appPackages().flatMap { it.createViewManagers(js) }
      .first { it.name == "RNMLShopifyIdentityView" } as ShopifyIdentityManager
    // ThemedReactContext takes the message queues of the React instance that JsSideContext reports.
    val queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it }
    js.initializeMessageQueueThreads(queues)
    val view = manager.createView(1, ThemedReactContext(js, activity, null, 1),
      ReactStylesDiffMap(JavaOnlyMap.of("color", Color.BLUE)), null, JSResponderHandler())
    // The background must be a ColorDrawable; the cast fails otherwise.
    assertEquals(Color.BLUE, (view.background as ColorDrawable).color)
    queues.destroy()
  }
}
