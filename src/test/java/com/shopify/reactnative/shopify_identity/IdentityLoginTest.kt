/*
 * Runs the ShopifyIdentityModule sign-in flows through Robolectric activities: openLoginAuth
 * starts BrowserAuthLauncherActivity, which opens the browser, BrowserAuthReceiverActivity takes
 * the redirect, and E2EAuthActivity runs a WebView instead. The test starts each activity from the
 * intent the previous step launched, read off ShadowApplication, and moves it through its
 * lifecycle as the system would. The promise from openLogin resolves with the redirect or rejects,
 * cancelled or with -2, and await from ShopifyIdentityModuleTest.kt runs the main looper until it
 * settles. One test fakes a Custom Tabs browser by registering resolve infos and a bound service
 * with the shadows.
 */
package com.shopify.reactnative.shopify_identity

import com.shopify.testing.appModule
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.shopify.reactnative.shopify_identity.webview.BrowserAuthLauncherActivity
import com.shopify.reactnative.shopify_identity.webview.BrowserAuthReceiverActivity
import com.shopify.reactnative.shopify_identity.webview.E2EAuthActivity
import com.shopify.testing.JsSideContext
import com.shopify.testing.PromiseResult
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdentityLoginTest {
  private val app: Application = ApplicationProvider.getApplicationContext()
  /**
   * The module needs a resumed host activity to start the sign-in activity from.
   */
  private val js = JsSideContext(app).apply { onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get()) }
  private val module = js.appModule<ShopifyIdentityModule>("ShopifyIdentityModule")
  private val redirect = "com.shopify.banking://callback?code=c"

  private fun openLogin(isE2E: Boolean, headers: ReadableMap? = null) = PromiseResult().also {
    module.openLoginAuth("https://accounts.test/login", "com.shopify.banking://", headers, isE2E, null, it.promise)
    // Idled so the module's work on the main looper, such as starting the launcher, has happened
    // before the test reads the started activities.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Each call removes the intent it returns, so consecutive calls walk the started activities in
   * order.
   */
  private fun nextStarted() = shadowOf(app).nextStartedActivity

  @Test
  fun browserSignInOpensTheCustomTabAndResolvesWithTheRedirect() {
    val result = openLogin(isE2E = false)
    // Setting up the launcher opens the browser, which is the next started activity and carries
    // the login URL.
    val launcher = Robolectric.buildActivity(BrowserAuthLauncherActivity::class.java, nextStarted()).setup()
    assertEquals(Uri.parse("https://accounts.test/login"), nextStarted().data)
    // Stopped as if the browser now covered it.
    launcher.pause().stop()

    // The browser's redirect reaches the receiver through its intent filter.
    val view = Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE)
    // Checks that the manifest's intent filter sends a browsable view of the redirect to the
    // receiver.
    assertEquals(BrowserAuthReceiverActivity::class.java.name,
      app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
    Robolectric.buildActivity(BrowserAuthReceiverActivity::class.java, view).create()
    // The receiver hands the redirect back to the launcher as a new intent; resuming then finishes
    // it and settles the promise.
    launcher.newIntent(nextStarted()).start().resume()

    assertTrue(launcher.get().isFinishing)
    assertEquals(redirect, (result.await().resolved as ReadableMap).getString("fullRedirectUrl"))
  }

  @Test
  fun comingBackWithoutARedirectCancelsAndASecondSignInMeanwhileFails() {
    val result = openLogin(isE2E = false)
    val launcher = Robolectric.buildActivity(BrowserAuthLauncherActivity::class.java, nextStarted()).setup()
    launcher.pause().stop()

    // While one sign-in is waiting, a second is rejected with -2 at once.
    assertEquals("-2", openLogin(isE2E = false).await().rejectCode)

    // Coming back with no redirect finishes the launcher and rejects the first sign-in as
    // cancelled.
    launcher.start().resume()
    assertTrue(launcher.get().isFinishing)
    assertEquals("cancelled", result.await().rejectCode)
  }

  @Test
  fun aSignInWithHeadersFailsWhenNoBrowserCanTakeItOrTheBrowserRefusesIt() {
    val headers = JavaOnlyMap.of("X-E2E", "1")
    // With headers and no Custom Tabs browser installed, the launcher finishes immediately and the
    // sign-in is rejected with -2.
    val noBrowser = openLogin(isE2E = false, headers)
    val first = Robolectric.buildActivity(BrowserAuthLauncherActivity::class.java, nextStarted()).setup()
    assertTrue(first.get().isFinishing)
    assertEquals("-2", noBrowser.await().rejectCode)

    // A Custom Tabs browser whose relationship validation fails.
    val browser = object : CustomTabsService() {
      override fun validateRelationship(session: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) =
        true.also { session.callback!!.onRelationshipValidationResult(relation, origin, false, null) }
      override fun newSession(session: CustomTabsSessionToken) = true
      override fun warmup(flags: Long) = true
      override fun mayLaunchUrl(session: CustomTabsSessionToken, url: Uri?, extras: Bundle?, others: List<Bundle>?) = true
      override fun extraCommand(name: String, args: Bundle?): Bundle? = null
      override fun updateVisuals(session: CustomTabsSessionToken, bundle: Bundle?) = true
      override fun requestPostMessageChannel(session: CustomTabsSessionToken, origin: Uri) = true
      override fun postMessage(session: CustomTabsSessionToken, message: String, extras: Bundle?) = 0
      override fun receiveFile(session: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = true
    }
    // The package and class names are only labels that tie the two resolve infos and the bound
    // service together.
    val connect = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("browser")
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
    shadowOf(app.packageManager).addResolveInfoForIntent(connect,
      ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "browser"; name = "Tabs" } })
    // Binding to the connection intent gets this fake service's binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(connect, ComponentName("browser", "Tabs"), browser.onBind(connect))
    val refused = openLogin(isE2E = false, headers)
    val second = Robolectric.buildActivity(BrowserAuthLauncherActivity::class.java, nextStarted()).setup()
    // Lets the service connection and the validation callback run on the main looper.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(second.get().isFinishing)
    assertEquals("-2", refused.await().rejectCode)
  }

  @Test
  fun e2eSignInRunsTheWebViewFlowAndResolvesOnTheRedirect() {
    val result = openLogin(isE2E = true)
    val activity = Robolectric.buildActivity(E2EAuthActivity::class.java, nextStarted()).setup().get()
    val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    // The WebView is the third child of the activity's layout.
    val webView = layout.getChildAt(2) as WebView
    assertEquals("https://accounts.test/login", shadowOf(webView).lastLoadedUrl)

    // The client must take the redirect itself rather than load it.
    assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(redirect)))
    // Advances 600 ms of looper time, which covers the delayed steps before the activity finishes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    assertTrue(activity.isFinishing)
    assertEquals(redirect, (result.await().resolved as ReadableMap).getString("fullRedirectUrl"))
  }

  /**
   * A main-frame GET for url, with no redirect, gesture or headers.
   */
  private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
}
