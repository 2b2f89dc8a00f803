/*
 * Drives AldaVia's transportable-view module and file-preview module as JavaScript would. setUp
 * registers the app's native modules on a JsSideContext and resumes it with a real activity. Views
 * are found by the tags placed in js.views. Each promise is caught in a PromiseResult and read
 * after the main looper has run.
 */
package com.aldavia

import com.shopify.testing.appNativeModules
import com.shopify.testing.appPackages
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.shopify.reactnativeshopifywebview.startQueuesAndChoreographer
import com.shopify.testing.JsSideContext
import com.shopify.testing.PromiseResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AldaViaTest {
  private val app: Application = ApplicationProvider.getApplicationContext()
  private val js = JsSideContext(app)
  private lateinit var activity: Activity

  /**
   * The resumed activity is what the file-preview test starts viewers from; destroying the host at
   * its end takes it away.
   */
  @Before
  fun setUp() {
    js.modules += js.appNativeModules()
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    js.onHostResume(activity)
  }

  /**
   * Runs every task queued on the main looper; each module call below is followed by this before
   * its promise or views are checked.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun snapshotsAndTransportsBetweenViews() {
    js.startQueuesAndChoreographer()
    val module = js.getNativeModule("AldaViaTransportableNativeModule") as AldaViaTransportableNativeModule
    // The manager is found by its JS name among every app package's managers, so the views are
    // created the way React Native creates them.
    @Suppress("UNCHECKED_CAST")
    val manager = appPackages().flatMap { it.createViewManagers(js) }
      .first { it.name == "AldaViaTransportableView" } as ViewManager<AldaViaTransportableView, *>
    val themed = ThemedReactContext(js, activity, null, 1)
    val from = manager.createView(1, themed, null, null, null)
    val to = manager.createView(2, themed, null, null, null)
    val content = View(activity).apply { setBackgroundColor(Color.RED) }
    from.addView(content)
    activity.setContentView(FrameLayout(activity).apply {
      // The two views get different sizes, 100x50 and 80x40, so later width checks show which
      // parent laid out the content.
      addView(from, FrameLayout.LayoutParams(100, 50))
      addView(to, FrameLayout.LayoutParams(80, 40))
    })
    // Only tags 1 and 2 are registered, so the module can resolve those and no others.
    js.views[1] = from
    js.views[2] = to
    idle()

    val snapshot = PromiseResult()
    module.takeSnapshot(1, snapshot.promise)
    idle()
    assertTrue(snapshot.settled && !snapshot.isRejected)
    // The snapshot is added as a second child, sized like its source view at width 100; removing
    // it leaves only the original content.
    assertEquals(2, from.childCount)
    assertEquals(100, from.getChildAt(1).width)
    module.removeSnapshot(1, PromiseResult().promise)
    idle()
    assertEquals(1, from.childCount)

    val transported = PromiseResult()
    module.transport(1, 2, transported.promise)
    idle()
    // Transport moves the same content view into the target, where it is laid out at the target's
    // width of 80.
    assertSame(to, content.parent)
    assertEquals(80, content.width)
    assertTrue(transported.settled && !transported.isRejected)
    val missing = PromiseResult()
    // Tag 3 was never registered, so this promise rejects with the lookup-failure code.
    module.transport(2, 3, missing.promise)
    idle()
    assertEquals("get_transportableview_failed", missing.rejectCode)
  }

  @Test
  fun previewsFilesInAViewerOrDownloads() {
    val preview = js.getNativeModule("AldaViaFilePreview") as AldaViaFilePreview
    val viewer = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/1"), "application/pdf")
    // Registers an activity for the PDF view intent, so the first preview finds a viewer; the
    // unknown type has none and falls back to the downloads screen.
    shadowOf(app.packageManager).addResolveInfoForIntent(
      viewer,
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } },
    )
    val shown = PromiseResult()
    preview.preview("content://files/1", "application/pdf", shown.promise)
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Uri.parse("content://files/1"), started.data)
    // The started viewer must carry read permission for the content URI.
    assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertEquals("content://files/1", shown.resolved)

    val fallback = PromiseResult()
    preview.preview("content://files/2", "application/x-unknown", fallback.promise)
    assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).nextStartedActivity.action)
    assertEquals("content://files/2", fallback.resolved)

    // With the host destroyed there is no current activity, so preview rejects.
    js.onHostDestroy()
    val noActivity = PromiseResult()
    preview.preview("content://files/1", "application/pdf", noActivity.promise)
    assertEquals("preview_error", noActivity.rejectCode)
  }
}
