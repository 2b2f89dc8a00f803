/*
 * Drives screens registered with NativeScreensRegistrar through a NativeScreenContainerViewManager
 * inside a Robolectric ComponentActivity, playing the JS side through JsSideContext. Each test
 * follows the same path: open creates the container view, sets its screenId prop and lets the main
 * looper run, and the test then reads the Compose semantics tree. Actions go through the same
 * tree: click finds a node by its visible text or content description and invokes its OnClick.
 * Outcomes are checked through the view events that JsSideContext records. The camera tests also
 * fake the preview surface and, where needed, a back camera and JPEG capture shadows, then poll
 * with awaitUntil because capture work leaves the main thread.
 */
package com.shopify.banking.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.TextureView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.shopify.banking.foundation.nativescreen.rn.NativeScreenContainerViewManager
import com.shopify.banking.robolectric.ShadowFileImageDecoder
import com.shopify.banking.robolectric.ShadowJpegCameraCaptureSession
import com.shopify.banking.robolectric.ShadowJpegImageReader
import com.shopify.testing.JsSideContext
import com.shopify.testing.appViewManager
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeScreensTest {
  /**
   * JsSideContext plays the JS side: it hands out app view managers and records the events views
   * send, which events reads.
   */
  private val js = JsSideContext(RuntimeEnvironment.getApplication())
  /**
   * setup() takes the activity through create, start and resume, so it can be given to
   * onHostResume and setContentView.
   */
  private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  /**
   * Lazy, so the manager is only looked up after init has set up the queues, resumed the host and
   * registered the screens.
   */
  private val manager by lazy { js.appViewManager<NativeScreenContainerViewManager>("NativeScreenView") }

  init {
    // A ThemedReactContext takes the React instance's queues; here they all run on the main looper.
    val main = MessageQueueThreadSpec.mainThreadSpec()
    // One main-looper spec serves both queues, so queue work runs only when a test idles the main
    // looper; any queue exception is rethrown.
    js.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main)) { throw it })
    js.onHostResume(activity)
    // Registered before any test opens a screen.
    NativeScreensRegistrar.registerAll()
  }

  /** JS opens a NativeScreenView with [screenId]; returns its semantics once composed. */
  private fun open(screenId: String): View {
    // TAG is both the React view tag and the key in js.views.
    val view = manager.createView(TAG, ThemedReactContext(js, activity, null, 1), null, null, JSResponderHandler())
    js.views[TAG] = view
    // The screenId prop chooses which registered screen the container shows.
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("screenId", screenId)))
    activity.setContentView(view)
    // Idling lets the screen compose before its semantics are read.
    idle()
    return view
  }

  /**
   * Runs every main-looper task due within the next 100 ms of looper time, including delayed ones.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

  private fun nodes(view: View): List<SemanticsNode> {
    // Depth-first search for the first view that is a Compose RootForTest; returns null when the
    // subtree has none.
    fun root(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    // Pre-order list of the whole unmerged semantics tree; the !! throws if nothing Compose is
    // showing yet.
    return walk(root(view)!!.semanticsOwner.unmergedRootSemanticsNode)
  }

  /**
   * All text of a node and then its content descriptions; empty when it has neither.
   */
  private fun SemanticsNode.words() =
    config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }

  private fun texts(view: View) = nodes(view).flatMap { it.words() }

  private fun click(view: View, label: String) {
    // Takes the first clickable node showing label, so a label that is also plain text elsewhere
    // still finds the button; first throws NoSuchElementException when nothing matches.
    nodes(view).first { label in it.words() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    idle()
  }

  /**
   * Drops topContentSizeChange so the assertions compare only the navigation and result events, as
   * name-to-data pairs with null data kept.
   */
  private fun events() = js.viewEvents.filter { it.name != "topContentSizeChange" }.map { it.name to it.data?.toHashMap() }

  @Test
  fun earningsRateShowsItsCopyClosesAndOpensTheTerms() {
    val view = open("EarningsRate")
    val app = RuntimeEnvironment.getApplication()
    listOf(R.string.earningsrate_title, R.string.earningsrate_disclaimer, R.string.earningsrate_see_terms, R.string.earningsrate_close)
      .forEach { assertTrue(app.getString(it) in texts(view)) }

    click(view, app.getString(R.string.earningsrate_see_terms))
    click(view, app.getString(R.string.earningsrate_close))
    // Order counts: the terms navigation comes from the first click, the pop from the second.
    assertEquals(
      listOf(
        "topNavigateAndPop" to mapOf("name" to "AdminWebViewEarningsRateTerms", "paramsJson" to """{"defaultHeaderTitle":"Terms"}"""),
        "topPop" to emptyMap<String, Any?>(),
      ),
      events(),
    )
  }

  @Test
  fun checkDepositCaptureAsksForTheCameraShowsADenialAndCancels() {
    val view = open("CheckDepositCapture")
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app.getString(R.string.document_capture_title_check_front) in texts(view))

    // The screen asks for the camera as it opens; ShadowActivity keeps the last request so the
    // test can answer it.
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
    // Answers with the same request code, as the system would, but denied.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    idle()
    assertTrue(app.getString(R.string.document_capture_error_camera_permission_denied) in texts(view))

    // Closing after the denial finishes the screen with a cancelled result rather than popping.
    click(view, app.getString(R.string.document_capture_close))
    assertEquals(listOf("topFinishWithResult" to mapOf("resultJson" to """{"action":"cancelled"}""")), events())
  }

  private fun awaitUntil(what: () -> Boolean) {
    // At most 150 tries: each sleeps 20 ms of real time so background camera threads can progress,
    // then idles the main looper to deliver their results.
    repeat(150) { if (what()) return; Thread.sleep(20); idle() }
    fail("timed out")
  }

  /** The camera preview's surface becomes available, as the display does on a device. */
  private fun surfaceComesUp(view: View) {
    // Depth-first search for the first TextureView, the camera preview.
    fun preview(v: View): TextureView? = v as? TextureView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { preview(g.getChildAt(it)) } }
    val texture = SurfaceTexture(false)
    // The texture is attached before the listener hears of it; the !! throws if the screen has not
    // set a surface listener yet.
    preview(view)!!.apply { setSurfaceTexture(texture); surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 100, 100) }
  }

  @Test
  fun checkDepositCaptureWithoutABackCameraShowsNoCamera() {
    val app = RuntimeEnvironment.getApplication()
    // Granted before opening, so no permission dialog is asked for; with no camera added the
    // screen reports that none is available.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val view = open("CheckDepositCapture")
    surfaceComesUp(view)
    awaitUntil { app.getString(R.string.document_capture_error_no_camera) in texts(view) }
  }

  @Test
  @Config(shadows = [ShadowJpegImageReader::class, ShadowJpegCameraCaptureSession::class, ShadowFileImageDecoder::class])
  fun checkDepositCaptureTakesFrontAndBackWithReviewAndFinishesWithTheFiles() {
    val app = RuntimeEnvironment.getApplication()
    fun text(id: Int) = app.getString(id)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // A back-facing camera registered as id 0, the only camera the CameraManager reports.
    val back = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
    // A 64 by 48 JPEG served by the capture shadows; these are the width and height each image in
    // the result must report.
    ShadowJpegImageReader.jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    val view = open("CheckDepositCapture")
    // The preview's surface comes up: the back camera opens and the shutter is enabled.
    surfaceComesUp(view)
    // Waits for the shutter to be clickable before pressing it, then for the review step that
    // offers use photo.
    fun shoot() {
      awaitUntil { nodes(view).any { text(R.string.document_capture_shutter) in it.words() && SemanticsActions.OnClick in it.config } }
      click(view, text(R.string.document_capture_shutter))
      awaitUntil { text(R.string.document_capture_use_photo) in texts(view) }
    }

    shoot()
    // Retaking discards the first front shot, so a second one is taken.
    click(view, text(R.string.document_capture_retake))
    shoot()
    click(view, text(R.string.document_capture_use_photo))
    // Accepting the front shows the flip instruction right away; the back title only comes after a
    // delay.
    assertTrue(text(R.string.document_capture_flip_instruction) in texts(view))
    // After a short pause the back is asked for.
    awaitUntil { text(R.string.document_capture_title_check_back) in texts(view) }
    shoot()
    click(view, text(R.string.document_capture_use_photo))

    // single fails unless the screen finished exactly once.
    val result = JSONObject(events().single { it.first == "topFinishWithResult" }.second!!["resultJson"] as String)
    assertEquals("captured", result.getString("action"))
    val images = result.getJSONArray("images").let { a -> List(a.length()) { a.getJSONObject(it) } }
    assertEquals(listOf("check_front", "check_back"), images.map { it.getString("type") })
    for (image in images) {
      val file = File(image.getString("image"))
      // Captures are written straight into the app's cache directory.
      assertEquals(app.cacheDir, file.parentFile)
      // fileSize must equal the bytes on disk, and type, width and height must match the 64 by 48
      // JPEG.
      assertEquals(listOf(file.length().toInt(), 64, 48, "image/jpeg"), listOf(image.getInt("fileSize"), image.getInt("width"), image.getInt("height"), image.getString("fileType")))
    }
    // The retaken front was deleted.
    assertEquals(2, app.cacheDir.listFiles()!!.count { it.name.startsWith("document-capture-") })
  }

  private companion object {
    /**
     * The one React tag used for every view these tests open.
     */
    const val TAG = 2
  }
}
