/*
 * Mounts a native screen container view through its view manager, the way the JS side would, and
 * checks that the screen factory registered for the given screen id is called with the id, a
 * navigator and the presentation style. Each navigator call is then expected to become one view
 * event for JS, in call order, with its params serialized to JSON strings. navigateForResult
 * suspends until JS answers through the resolveNavigationResult command with the same request id.
 * The init block has to run before mount: the themed context needs message queue threads and a
 * resumed host activity, and the registry entry is what fills `shown`.
 */
package com.shopify.banking.foundation.nativescreen

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.shopify.banking.foundation.nativescreen.rn.NativeScreenContainerView
import com.shopify.banking.foundation.nativescreen.rn.NativeScreenContainerViewManager
import com.shopify.testing.JsSideContext
import com.shopify.testing.appViewManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeScreenViewTest {
  private val js = JsSideContext(ApplicationProvider.getApplicationContext())
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val manager = js.appViewManager<NativeScreenContainerViewManager>("NativeScreenView")
  /**
   * Set by the registered factory and null until a registered screen id is mounted; the tests read
   * it with !!, so it must be set by then.
   */
  private var shown: Triple<String, NativeScreenNavigator, PresentationStyle>? = null

  init {
    // A ThemedReactContext takes the React instance's queues; here they all run on the main looper.
    val main = MessageQueueThreadSpec.mainThreadSpec()
    // Both queue specs are the main looper, so work the view posts runs when the test idles that
    // looper, and the handler rethrows, so an error on those queues fails the test.
    js.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main)) { throw it })
    js.onHostResume(activity)
    // Only "Transfer" is registered, so any other screen id takes the unregistered path.
    NativeScreenRegistry.register("Transfer") { screenId, navigator, style -> shown = Triple(screenId, navigator, style) }
  }

  /** JS mounts a NativeScreenView with [props]; it is composed on screen. */
  private fun mount(vararg props: Any): NativeScreenContainerView {
    val context = ThemedReactContext(js, activity, null, 1)
    // The view is created with null props, so the props reach the manager only through the
    // updateProperties call below, as a props update.
    val view = manager.createView(TAG, context, null, null, JSResponderHandler())
    // The view is stored in the JS-side context under TAG, so that context knows the view by that
    // tag.
    js.views[TAG] = view
    // Props are flat key/value pairs: ("screenId", "Transfer") becomes the map entry screenId =
    // Transfer.
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))
    activity.setContentView(view)
    // Advancing the main looper by 100 ms runs the posted work, including tasks delayed up to that
    // long, before the test inspects the result.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return view
  }

  /**
   * An event with no data becomes an empty map, so events such as topPop compare equal to
   * emptyMap().
   */
  private fun events() = js.viewEvents.map { it.name to (it.data?.toHashMap() ?: emptyMap<String, Any?>()) }

  @Test
  fun showsTheRegisteredScreenAndSendsItsNavigationToJs() {
    // The string "formSheet" is expected to arrive as PresentationStyle.FormSheet.
    val view = mount("screenId", "Transfer", "paramsJson", """{"amount":5}""", "presentationStyle", "formSheet")
    val (screenId, navigator, style) = shown!!
    assertEquals("Transfer" to PresentationStyle.FormSheet, screenId to style)

    navigator.navigate("Review", mapOf("amount" to 5))
    navigator.replace("Done")
    navigator.navigateAndPop("Terms", mapOf("url" to "https://example.com"))
    navigator.pop()
    navigator.popToTop()
    navigator.finish(mapOf("ok" to true))
    navigator.trackSheetDismiss("transfer-sheet")
    // The Unconfined dispatcher runs the call at once, up to its first suspension, so
    // topNavigateForResult has already been sent when events are read below, while the Deferred
    // stays pending.
    val picked = CoroutineScope(Dispatchers.Unconfined).async { navigator.navigateForResult("Picker") }

    // Content size events come from layout rather than from navigation, so they are filtered out.
    val navigation = events().filter { it.first != "topContentSizeChange" }
    assertEquals(
      listOf(
        "topNavigate" to mapOf("name" to "Review", "paramsJson" to """{"amount":5}"""),
        "topReplace" to mapOf("name" to "Done", "paramsJson" to "{}"),
        "topNavigateAndPop" to mapOf("name" to "Terms", "paramsJson" to """{"url":"https:\/\/example.com"}"""),
        "topPop" to emptyMap(),
        "topPopToTop" to emptyMap(),
        "topFinishWithResult" to mapOf("resultJson" to """{"ok":true}"""),
        "topSheetDismiss" to mapOf("trackingName" to "transfer-sheet"),
        "topNavigateForResult" to mapOf("requestId" to "ns-1", "name" to "Picker", "paramsJson" to "{}"),
      ),
      navigation,
    )
    // The arguments are the request id, the result JSON and an error string; an empty error string
    // means success.
    manager.receiveCommand(view, "resolveNavigationResult", JavaOnlyArray.of("ns-1", """{"account":"chequing"}""", ""))
    // getCompleted throws if the Deferred has not finished, so this also checks that the result
    // was delivered during receiveCommand itself.
    assertEquals(mapOf("account" to "chequing"), picked.getCompleted())
  }

  @Test
  fun anUnregisteredScreenIsPoppedAndAFailedResultIsNull() {
    // An unregistered id sends JS nothing but a pop.
    mount("screenId", "Missing")
    assertEquals(listOf("topPop"), events().map { it.first })

    val view = mount("screenId", "Transfer")
    val navigator = shown!!.second
    val failed = CoroutineScope(Dispatchers.Unconfined).async { navigator.navigateForResult("Picker") }
    // A non-empty error string gives a null result, even though a JSON payload comes with it.
    manager.receiveCommand(view, "resolveNavigationResult", JavaOnlyArray.of("ns-1", """{"account":"chequing"}""", "cancelled"))
    assertEquals(null, failed.getCompleted())
  }

  private companion object {
    const val TAG = 2
  }
}
