/*
 * Builds the fixture shared by every test in this package. It holds the application, a
 * JsSideContext whose React queues all run on the main looper, and a set-up AppCompatActivity that
 * the JS side treats as resumed. It adds a ThemedReactContext over that activity, plus the view
 * managers and modules of the app's packages. The order matters: the JS context must exist before
 * the activity resumes it, and the themed context needs the activity. Since everything runs on the
 * main looper, callers use idle to run posted work before asserting.
 */
package com.shopify.reactnativepolaris

import com.shopify.testing.appModule
import com.shopify.testing.appPackages
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.shopify.testing.JsSideContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app's packages, a resumed activity and the JS side, as React Native joins them for Polaris. */
internal class PolarisHost {
  val app: Application = ApplicationProvider.getApplicationContext()
  val js = JsSideContext(app).also {
    // A ThemedReactContext takes the React instance's queues; here they all run on the main looper.
    val main = MessageQueueThreadSpec.mainThreadSpec()
    // The exception handler rethrows, so a failure in queued work is not handled silently.
    it.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main)) { e -> throw e })
  }
  private val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
  val activity: AppCompatActivity = controller.get().also {
    // The AppCompat theme is set before setup creates the activity's views, so AppCompat and
    // material widgets inflate under it.
    it.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
    controller.setup()
    js.onHostResume(it)
  }
  val themed = ThemedReactContext(js, activity, null, 1)
  private val packages = appPackages()

  fun module(name: String): NativeModule = js.appModule(name)

  /**
   * Gathers the managers of every package and takes the first one with the given name. An unknown
   * name throws NoSuchElementException, and the cast to V is unchecked.
   */
  @Suppress("UNCHECKED_CAST")
  fun <V : View> manager(name: String): ViewManager<V, *> =
    packages.flatMap { it.createViewManagers(js) }.first { it.name == name } as ViewManager<V, *>

  /** Creates the view with its props, as the renderer does, and mounts it in the activity. */
  fun <V : View> mount(manager: ViewManager<V, *>, tag: Int, vararg props: Any?, before: (V) -> Unit = {}): V {
    val view = manager.createView(tag, themed, ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, JSResponderHandler())
    // Registering the view under its tag lets any code that resolves views by tag find it.
    js.views[tag] = view
    before(view)
    // The view is added to the content view at 200 by 100 pixels. The looper is then drained, so
    // attach-time work has run before the view is returned.
    activity.requireViewById<ViewGroup>(android.R.id.content).addView(view, 200, 100)
    idle()
    return view
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Each event's data becomes a HashMap. An event without data stays as null in the list.
   */
  fun eventData(name: String) = js.viewEventsNamed(name).map { it.data?.toHashMap() }
}
