package com.shopify.reactnative.shopify_identity

import com.shopify.testing.appModule
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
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
  private val js = JsSideContext(app).apply { onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get()) }
  private val module = js.appModule<ShopifyIdentityModule>("ShopifyIdentityModule")
  private val redirect = "com.shopify.banking://callback?code=c"

  private fun openLogin(isE2E: Boolean) = PromiseResult().also {
    module.openLoginAuth("https://accounts.test/login", "com.shopify.banking://", null, isE2E, null, it.promise)
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun nextStarted() = shadowOf(app).nextStartedActivity

  @Test
  fun browserSignInOpensTheCustomTabAndResolvesWithTheRedirect() {
    val result = openLogin(isE2E = false)
    val launcher = Robolectric.buildActivity(BrowserAuthLauncherActivity::class.java, nextStarted()).setup()
    assertEquals(Uri.parse("https://accounts.test/login"), nextStarted().data)
    launcher.pause().stop()

    // The browser's redirect reaches the receiver through its intent filter.
    val view = Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE)
    assertEquals(BrowserAuthReceiverActivity::class.java.name,
      app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
    Robolectric.buildActivity(BrowserAuthReceiverActivity::class.java, view).create()
    launcher.newIntent(nextStarted()).start().resume()

    assertTrue(launcher.get().isFinishing)
    assertEquals(redirect, (result.await().resolved as ReadableMap).getString("fullRedirectUrl"))
  }

  @Test
  fun comingBackWithoutARedirectCancelsAndASecondSignInMeanwhileFails() {
    val result = openLogin(isE2E = false)
    val launcher = Robolectric.buildActivity(BrowserAuthLauncherActivity::class.java, nextStarted()).setup()
    launcher.pause().stop()

    assertEquals("-2", openLogin(isE2E = false).await().rejectCode)

    launcher.start().resume()
    assertTrue(launcher.get().isFinishing)
    assertEquals("cancelled", result.await().rejectCode)
  }

  @Test
  fun e2eSignInRunsTheWebViewFlowAndResolvesOnTheRedirect() {
    val result = openLogin(isE2E = true)
    val activity = Robolectric.buildActivity(E2EAuthActivity::class.java, nextStarted()).setup().get()
    val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val webView = layout.getChildAt(2) as WebView
    assertEquals("https://accounts.test/login", shadowOf(webView).lastLoadedUrl)

    assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(redirect)))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    assertTrue(activity.isFinishing)
    assertEquals(redirect, (result.await().resolved as ReadableMap).getString("fullRedirectUrl"))
  }

  private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
}
