/*
 * Tests ShopifyWebViewNativeModule and ShopifyDownloadManagerNativeModule through a JsSideContext.
 * It uses Robolectric's page-loading WebView and WebView cookie manager shadows, with a
 * MockWebServer serving the pages. The module keeps web views by string id and reports back
 * through "WEB_VIEW_EVENT" device events, which events() filters by their "type" field. Each call
 * is followed by draining the main looper before anything is checked. setUp registers the modules,
 * initializes the web view module and then resumes an activity, and tearDown shuts the server
 * down.
 */
package com.shopify.reactnativeshopifywebview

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
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.shopify.testing.JsSideContext
import com.shopify.testing.PromiseResult
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.webviewengine.ShadowPageLoadingWebView
import org.robolectric.webviewengine.ShadowWebViewCookieManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageLoadingWebView::class, ShadowWebViewCookieManager::class])
class ShopifyWebViewNativeModuleTest {
  private val app: Application = ApplicationProvider.getApplicationContext()
  private val js = JsSideContext(app)
  private val server = MockWebServer()
  private lateinit var module: ShopifyWebViewNativeModule
  private lateinit var activity: Activity

  @Before
  fun setUp() {
    js.modules += js.appNativeModules()
    module = js.getNativeModule("ShopifyWebViewNativeModule") as ShopifyWebViewNativeModule
    module.initialize()
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    js.onHostResume(activity)
  }

  @After
  fun tearDown() = server.shutdown()

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun events(type: String) =
    js.deviceEventsNamed("WEB_VIEW_EVENT").map { it as ReadableMap }.filter { it.getString("type") == type }

  private fun create(id: String = "w1", userAgent: String? = null): WebView {
    // The arguments after the user agent are the same for every test. The web view is found only
    // after the looper runs the creation, and the !! fails the test otherwise.
    module.createWebView(id, userAgent, true, false, null, null, false)
    idle()
    return module.getWebView(id)!!
  }

  private fun page(path: String): String {
    // MockWebServer answers in enqueue order, so each page call queues the body for the next
    // request made to the server.
    server.enqueue(MockResponse().setBody("<p>$path</p>"))
    return server.url(path).toString()
  }

  @Test
  fun loadsPagesAndSendsLoadHistoryAndFailureEvents() {
    val webView = create()
    val shadow = shadowOf(webView)
    // A newly created web view starts parked.
    assertTrue(webView.isParked)
    val first = page("/one")
    module.load("w1", JavaOnlyMap.of("url", first, "headers", JavaOnlyMap.of("X-Shop", "balance")))
    idle()
    // Headers given with the load reach the server. takeRequest waits up to one second for the
    // request.
    assertEquals("balance", server.takeRequest(1, TimeUnit.SECONDS)!!.getHeader("X-Shop"))
    assertEquals(first, events("loadEnded").single().getMap("event")!!.getString("url"))
    module.load("w1", JavaOnlyMap.of("url", page("/two")))
    idle()
    // After the second page, history allows going back, with the first URL as the back list's
    // first entry.
    val history = events("historyUpdated").last().getMap("event")!!
    assertTrue(history.getBoolean("canGoBack"))
    assertEquals(first, history.getArray("backList")!!.getString(0))

    module.goBack("w1", 1)
    module.clearHistory("w1")
    module.reload("w1")
    // This javascript: URL, with a leading space and mixed case, is not loaded: the last loaded
    // URL below stays /two.
    module.load("w1", JavaOnlyMap.of("url", " JavaScript:alert(1)"))
    val loaded = PromiseResult()
    module.loadData("w1", "<b>#1</b>", null, null, loaded.promise)
    idle()
    // Going back by one returns to the first page, and clearHistory and a single reload reach the
    // shadow.
    assertEquals(first, webView.url)
    assertTrue(shadow.wasClearHistoryCalled())
    assertEquals(1, shadow.reloadInvocations)
    assertEquals(server.url("/two").toString(), shadow.lastLoadedUrl)
    // The markup reaches the web view in this form with an HTML UTF-8 mime type, and the promise
    // settles.
    assertEquals("PGI+IzE8L2I+", shadow.lastLoadData.data)
    assertEquals("text/html; charset=utf-8", shadow.lastLoadData.mimeType)
    assertTrue(loaded.settled)

    // With the server down, the next load fails and sends exactly one loadFailed naming the URL.
    server.shutdown()
    module.load("w1", JavaOnlyMap.of("url", first))
    idle()
    assertEquals(first, events("loadFailed").single().getMap("event")!!.getString("url"))

    val other = create("w2")
    // Destroying one id removes and destroys only that web view, and destroyAllWebViews then
    // handles w2.
    module.destroyWebView("w1")
    idle()
    assertNull(module.getWebView("w1"))
    assertTrue(shadow.wasDestroyCalled())
    module.destroyAllWebViews()
    idle()
    assertNull(module.getWebView("w2"))
    assertTrue(shadowOf(other).wasDestroyCalled())
  }

  @Test
  fun runsJavaScriptAndRelaysMessages() {
    val webView = create()
    val shadow = shadowOf(webView)
    module.injectJavaScript("w1", "document.title = 'x'")
    idle()
    assertEquals("document.title = 'x'", shadow.lastEvaluatedJavascript)
    val result = PromiseResult()
    module.evaluateJavaScript("w1", "1 + 1", result.promise)
    idle()
    // evaluateJavaScript resolves only when the web view's callback fires, which here is invoked
    // by hand with "2".
    shadow.lastEvaluatedJavascriptCallback.onReceiveValue("2")
    assertEquals("2", result.resolved)

    module.setInjectedJavaScriptOnPageLoad("w1", "window.injected = true")
    module.load("w1", JavaOnlyMap.of("url", page("/injected")))
    idle()
    // The on-load script runs after the next page finishes loading.
    assertEquals("window.injected = true", shadow.lastEvaluatedJavascript)

    module.addMessageHandler("w1", "bridge")
    idle()
    val handler = shadow.getJavascriptInterface("bridge")
    // The handler's class is not a type the test can name, so postMessage is called by reflection.
    // It sends one messageReceived with the handler name and the message.
    handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, "hello")
    val message = events("messageReceived").single()
    assertEquals("bridge", message.getString("handlerName"))
    assertEquals("hello", message.getString("message"))
    module.removeMessageHandler("w1", "bridge")
    idle()
    assertNull(shadow.getJavascriptInterface("bridge"))
    // Removing a handler also deletes its global from the page.
    assertEquals("delete window.bridge;", shadow.lastEvaluatedJavascript)
  }

  @Test
  fun asksJavaScriptBeforeLoadingAndForwardsPermissionRequests() {
    val webView = create()
    val shadow = shadowOf(webView)
    module.setHasCustomShouldLoadRequestCallback("w1", true)
    idle()
    // JavaScript answers on its own thread while the navigation waits for it (250 ms).
    val answer = thread {
      // Polls for up to five seconds. Reading the event list while the main thread adds to it may
      // throw, so any failure is swallowed and the poll tries again.
      val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
      while (System.nanoTime() < deadline) {
        val request = runCatching { events("shouldLoadUrlRequested").firstOrNull() }.getOrNull()
        if (request != null) {
          // Answering false vetoes the navigation.
          return@thread module.onShouldLoadRequestResolved("w1", request.getString("requestId")!!, false)
        }
        Thread.onSpinWait()
      }
    }
    // No response is enqueued for this URL because the veto stops the load.
    val vetoed = server.url("/vetoed").toString()
    module.load("w1", JavaOnlyMap.of("url", vetoed))
    idle()
    answer.join()
    assertEquals(vetoed, events("shouldLoadUrlRequested").single().getMap("request")!!.getString("url"))
    // The vetoed URL never reached the web view.
    assertNull(shadow.lastLoadedUrl)

    val unanswered = page("/unanswered")
    module.load("w1", JavaOnlyMap.of("url", unanswered))
    idle()
    // With no answer, the wait times out and one shouldLoadUrlTimedOut is sent. The page is then
    // loaded anyway.
    assertEquals(unanswered, events("shouldLoadUrlTimedOut").single().getMap("request")!!.getString("url"))
    assertEquals(unanswered, shadow.lastLoadedUrl)

    var granted: List<String>? = null
    val camera = object : PermissionRequest() {
      override fun getOrigin(): Uri = Uri.parse(unanswered)
      override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
      override fun grant(resources: Array<String>) { granted = resources.toList() }
      override fun deny() {}
    }
    shadow.webChromeClient.onPermissionRequest(camera)
    idle()
    // The request is handed to the page as script with type camera. The escaped quotes show the
    // JSON sits inside a string literal.
    assertTrue(shadow.lastEvaluatedJavascript.contains("\\\"type\\\": \\\"camera\\\""))
    module.onPermissionRequestResolved("w1", true)
    idle()
    // Allowing the request grants exactly the resources the page asked for.
    assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
  }

  @Test
  fun placesTransportsAndParksWebViews() {
    // The manager's views need the queues and the choreographer set up first.
    js.startQueuesAndChoreographer()
    val webView = create()
    @Suppress("UNCHECKED_CAST")
    val manager = appPackages().flatMap { it.createViewManagers(js) }
      .first { it.name == "ShopifyWebView" } as ViewManager<WebViewContainer, *>
    val container = manager.createView(11, ThemedReactContext(js, activity, null, 1), null, null, null)
    activity.setContentView(container)
    manager.updateProperties(container, ReactStylesDiffMap(JavaOnlyMap.of("id", "w1")))
    idle()
    // Giving the container the id "w1" moves the web view into it.
    assertSame(container, webView.parent)

    val target = FrameLayout(activity)
    // Registering the frame under tag 21 makes it a target that transport can resolve.
    js.views[21] = target
    val transported = PromiseResult()
    module.transport("w1", 21, transported.promise)
    idle()
    assertSame(target, webView.parent)
    assertTrue(transported.settled && !transported.isRejected)
    val unknownWebView = PromiseResult()
    val unknownTag = PromiseResult()
    module.transport("w9", 21, unknownWebView.promise)
    module.transport("w1", 99, unknownTag.promise)
    // Virtual time moves forward one second so the rejections have run. Their codes tell the
    // unknown id from the unknown tag, and the web view stays in the target.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("get_webview_failed", unknownWebView.rejectCode)
    assertEquals("get_transportview_failed", unknownTag.rejectCode)
    assertSame(target, webView.parent)
    module.park("w1")
    idle()
    // Parking from a transport target moves the web view into the parking container.
    assertEquals(R.id.webview_parking_container, (webView.parent as ViewGroup).id)

    manager.updateProperties(container, ReactStylesDiffMap(JavaOnlyMap.of("id", "w1")))
    idle()
    // While a container holds the web view, park leaves it there. It is parked only once that
    // container is removed, as shown below.
    module.park("w1")
    idle()
    assertSame(container, webView.parent)
    // Another container takes the web view: the first one leaving parks nothing and says nothing.
    val other = manager.createView(12, ThemedReactContext(js, activity, null, 1), null, null, null)
    (container.parent as ViewGroup).addView(other)
    manager.updateProperties(other, ReactStylesDiffMap(JavaOnlyMap.of("id", "w1")))
    idle()
    (container.parent as ViewGroup).removeView(container)
    assertSame(other, webView.parent)
    assertTrue(events("webViewParked").isEmpty())
    module.park("w1")
    idle()
    (other.parent as ViewGroup).removeView(other)
    // After park, removing the holding container parks the web view and sends one webViewParked
    // with its id.
    assertTrue(webView.isParked)
    assertEquals("w1", events("webViewParked").single().getString("clientId"))

    // A parked web view follows the app into the next activity that resumes.
    val next = Robolectric.buildActivity(Activity::class.java).setup().get()
    assertSame(next.window.decorView, webView.rootView)
  }

  @Test
  fun appliesSettingsAndHandsOnDownloadsAndPickedFiles() {
    val webView = create(userAgent = "Balance/1")
    val shadow = shadowOf(webView)
    // A user agent given at creation is appended to the default one after a space, while
    // setUserAgent replaces the whole string.
    assertTrue(webView.settings.userAgentString.endsWith(" Balance/1"))
    module.setUserAgent("w1", "Custom")
    module.setBackgroundTransparent("w1", true)
    module.setOpacity("w1", 0.5)
    module.setThirdPartyCookies("w1", true)
    idle()
    assertEquals("Custom", webView.settings.userAgentString)
    assertEquals(Color.TRANSPARENT, shadow.backgroundColor)
    assertEquals(0.5f, webView.alpha)
    // Third-party cookies are allowed for this web view on the shared CookieManager.
    assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(webView))

    js.onHostDestroy()
    val printed = PromiseResult()
    module.print("w1", printed.promise)
    idle()
    // Without an activity, printing still settles the promise.
    assertTrue(printed.settled)
    // The host resumes again so the download and picker below have an activity.
    js.onHostResume(activity)

    val pdf = "https://shop.example/files/statement"
    // A plain URL becomes a download request at once, with the file name taken from
    // Content-Disposition.
    shadow.downloadListener.onDownloadStart(pdf, "UA", "attachment; filename=\"statement.pdf\"", "application/pdf", 3)
    shadow.downloadListener.onDownloadStart("blob:https://shop.example/1", "UA", "", "application/pdf", 0)
    // For the blob URL, the module runs a script whose call ends with a quoted download id, and
    // the regex takes that id from it.
    val downloadId = Regex("\\}\\)\\(\"([^\"]+)\"").find(shadow.lastEvaluatedJavascript)!!.groupValues[1]
    val bridge = shadow.getJavascriptInterface("_reactNativeWebViewInternalBridge")
    val processDataUrl = bridge.javaClass.getMethod("processDataUrl", String::class.java, String::class.java, String::class.java)
    // The bridge reports the data URL twice under that id, yet the list holds only the plain URL
    // and one data URL.
    repeat(2) { processDataUrl.invoke(bridge, downloadId, "data:application/pdf;base64,cGRm", "application/pdf") }
    val downloads = events("downloadRequested").map { it.getMap("request")!! }
    assertEquals(listOf(pdf, "data:application/pdf;base64,cGRm"), downloads.map { it.getString("url") })
    assertEquals("statement.pdf", downloads[0].getString("suggestedFilename"))

    val picker = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
    // A resolvable picker activity is registered so the chooser's intent has somewhere to go.
    shadowOf(app.packageManager).addResolveInfoForIntent(
      picker,
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "files"; name = "Picker" } },
    )
    var picked: List<Uri>? = null
    shadow.webChromeClient.onShowFileChooser(webView, { picked = it?.toList() }, FileChooser())
    // The chooser starts an activity for result. Feeding its request code back with a content URI
    // delivers that URI to the callback.
    val started = shadowOf(activity).nextStartedActivityForResult
    val file = Uri.parse("content://files/1")
    js.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, Intent().setData(file))
    assertEquals(listOf(file), picked)
  }

  @Test
  fun registersCompletedDownloads() {
    val downloads = js.getNativeModule("ShopifyDownloadManagerNativeModule") as ShopifyDownloadManagerNativeModule
    val file = File(app.filesDir, "statement.pdf").apply { writeText("pdf") }
    val result = PromiseResult()
    downloads.addCompletedDownload(
      JavaOnlyMap.of("name", "statement.pdf", "mimeType", "application/pdf", "path", "file://${file.path}"),
      result.promise,
    )
    // Robolectric's DownloadManager registers the file but answers no query for it, so the URI is null here.
    val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
    assertEquals(1, manager.completedDownloadsCount)
    assertTrue(result.settled)

    val incomplete = PromiseResult()
    // A record without a mime type and with a bare path resolves to null, and nothing more is
    // registered.
    downloads.addCompletedDownload(JavaOnlyMap.of("name", "statement.pdf", "path", file.path), incomplete.promise)
    assertTrue(incomplete.settled && incomplete.resolved == null)
    assertEquals(1, manager.completedDownloadsCount)
  }

  /**
   * Describes opening one file of any type without capture. createIntent returns a bare
   * ACTION_GET_CONTENT.
   */
  private class FileChooser : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("*/*")
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
  }
}
