/*
 * Calls TestifyNativeModule and OnDeviceTestifyNativeModule as JavaScript would, through a
 * JsSideContext holding the app's native modules. The tests cover the version, logging and running
 * flag. They also cover PNG capture of a tagged view, waiting for idle while a native animation
 * runs, and the on-device runner's configuration and result hand-off. Promises are caught in
 * PromiseResult and read after the main looper has run.
 */
package com.dramevik

import com.shopify.testing.appNativeModules
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.dramevik.instrumentation.OnDeviceTestifyConfiguration
import com.dramevik.instrumentation.OnDeviceTestifyNativeModule
import com.dramevik.instrumentation.TestCase
import com.dramevik.instrumentation.TestResult
import com.facebook.react.animated.NativeAnimatedModule
import com.dramevik.idling.IdlingRegistry
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.fabric.FabricUIManager
import com.facebook.react.internal.AndroidChoreographerProvider
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.uimanager.ViewManagerRegistry
import com.shopify.testing.JsSideContext
import com.shopify.testing.PromiseResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TestifyNativeModuleTest {
  private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
  private val context = JsSideContext(app)

  /**
   * Initialisers and init blocks run in written order, so the modules exist before the testify
   * property below looks one up.
   */
  init {
    context.modules += context.appNativeModules()
  }

  private val testify = context.getNativeModule("TestifyNativeModule") as TestifyNativeModule

  private fun activity(intent: Intent = Intent()) =
    Robolectric.buildActivity(Activity::class.java, intent).setup().get().also { context.onHostResume(it) }

  @Test
  fun answersVersionLogsAndRunningState() {
    // Matches the 5 returned by getNativeVersionCode.
    val version = PromiseResult().also { testify.getNativeVersion(it.promise) }
    assertEquals(5, version.resolved)
    testify.log("hello")
    // log goes through TestifyLogger under the Testify tag, which ShadowLog records.
    assertEquals("hello", ShadowLog.getLogsForTag("Testify").last().msg)
    // False before any activity carrying the testifyRunning extra is resumed, true after one is.
    assertEquals(false, testify.isTestifyRunning())
    activity(Intent().putExtra("testifyRunning", true))
    assertEquals(true, testify.isTestifyRunning())
  }

  /** Shows [container] in an activity as view 7, and captures it as JS does. */
  private fun capturePng(container: View): ByteArray {
    activity().setContentView(container)
    // Layout must finish before the capture measures the view, so the looper runs first.
    shadowOf(Looper.getMainLooper()).idle()
    context.views[7] = container
    // The result arrives only after another looper run, as base64 PNG text.
    val capture = PromiseResult().also { testify.capture(7, it.promise) }
    shadowOf(Looper.getMainLooper()).idle()
    return Base64.decode(capture.resolved as String, Base64.DEFAULT)
  }

  @Test
  fun captureEncodesTheFirstChildAsPngAndRejectsUnknownTags() {
    val container = FrameLayout(app)
    // The child is 40x30 with margins 10 and 20; a decoded size of 40x30 shows that the first
    // child alone is captured, without its margins.
    container.addView(View(app).apply { setBackgroundColor(Color.RED) }, FrameLayout.LayoutParams(40, 30).apply {
      leftMargin = 10
      topMargin = 20
    })
    val png = capturePng(container)
    // Decodes only the image bounds, enough to check the size.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(png, 0, png.size, options)
    assertEquals(40 to 30, options.outWidth to options.outHeight)

    // Tag 8 is not in context.views, so capture rejects.
    assertTrue(PromiseResult().also { testify.capture(8, it.promise) }.isRejected)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun captureDrawsATextureViewAtItsPlaceWithItsOwnAlpha() {
    // getBitmap is overridden so the texture's content is solid red, while the view's own alpha is
    // 0.5.
    val texture = object : TextureView(app) {
      override fun getBitmap(bitmap: Bitmap) = bitmap.apply { eraseColor(Color.RED) }
    }.apply { alpha = 0.5f }
    val content = FrameLayout(app).apply {
      // The padding places the 20x10 texture at (10,10)-(30,20), so pixel (12,12) falls inside it.
      setPadding(10, 10, 0, 0)
      addView(texture, FrameLayout.LayoutParams(20, 10))
    }
    val container = FrameLayout(app).apply { addView(content, FrameLayout.LayoutParams(40, 30)) }
    val png = capturePng(container)
    val pixel = BitmapFactory.decodeByteArray(png, 0, png.size).getPixel(12, 12)
    // Alpha 0.5 times 255 is 127.5, giving 128; forcing alpha back to 0xFF shows the colour is
    // still pure red.
    assertEquals(128, Color.alpha(pixel))
    assertEquals(Color.RED, pixel or 0xFF000000.toInt())
  }

  @Test
  fun waitForIdleResolvesOnlyOnceTheRunningAnimationEnds() {
    // Gives the context a choreographer, queue threads that rethrow any queue exception, and a
    // Fabric UI manager with no view managers, before the animated module is requested.
    ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance())
    context.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
    context.reactFabricUIManager = FabricUIManager(context, ViewManagerRegistry(emptyList())) {}
    // The app's animated module, which React Native's main package creates on request.
    val animations = context.getNativeModule(NativeAnimatedModule::class.java)!!.nodesManager!!
    // Node 1 is a value node at 0; animation 2 drives it through frames 0.0 and 1.0 towards 1.0.
    animations.createAnimatedNode(1, JavaOnlyMap.of("type", "value", "value", 0.0, "offset", 0.0))
    animations.startAnimatingNode(2, 1, JavaOnlyMap.of("type", "frames", "frames", JavaOnlyArray.of(0.0, 1.0), "toValue", 1.0), null)

    val idle = PromiseResult().also { testify.waitForIdle(it.promise) }
    // Twice the settle count of looper tasks still leaves the promise pending while the animation
    // runs.
    repeat(2 * IdlingRegistry.MIN_ITERATIONS_TO_SETTLE) { shadowOf(Looper.getMainLooper()).runOneTask() }
    assertFalse(idle.settled)
    // Two frames, the second past the animation's last: it ends.
    animations.runUpdates(0)
    // Frame times are in nanoseconds, so this frame is one second after the first.
    animations.runUpdates(1_000_000_000)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(idle.settled && !idle.isRejected)
  }

  @Test
  fun onDeviceRunnerReadsTheConfigurationAndHandsBackResults() {
    val onDevice = context.getNativeModule("OnDeviceTestifyNativeModule") as OnDeviceTestifyNativeModule
    // Both companion fields are static, so the test sets them directly: shard 1 of 2, filtered to
    // one test.
    OnDeviceTestifyNativeModule.configuration = OnDeviceTestifyConfiguration(1, 2, listOf(TestCase("Balance", "renders")))
    val results = mutableListOf<TestResult>()
    OnDeviceTestifyNativeModule.onTestResult = { results += it }

    val configuration = PromiseResult().also { onDevice.getConfiguration(it.promise) }.resolved as ReadableMap
    assertEquals(1 to 2, configuration.getInt("shardIndex") to configuration.getInt("shardCount"))
    assertEquals("renders", configuration.getArray("testFilter")!!.getMap(0)!!.getString("testName"))

    fun result(key: String, value: String) = Arguments.createMap().apply {
      putMap("testCase", Arguments.createMap().apply { putString("suiteName", "Balance"); putString("testName", "renders") })
      putInt("captureDuration", 12)
      putString(key, value)
    }
    // A screenshot key yields Success; an error key without a screenshot yields FailedToRender,
    // both carrying captureDuration 12.
    onDevice.reportTestResult(result("base64Screenshot", "iVBO"))
    onDevice.reportTestResult(result("error", "boom"))
    val case = TestCase("Balance", "renders")
    assertEquals(listOf(TestResult.Success(case, 12, "iVBO"), TestResult.FailedToRender(case, 12, "boom")), results)
  }
}
