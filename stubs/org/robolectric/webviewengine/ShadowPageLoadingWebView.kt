// Stand-in for the system WebView's page loading (its Chromium engine cannot run on this JVM). It extends
// Robolectric's WebView shadow: loadUrl fetches an http(s) page with the given headers and reports the load
// to the WebViewClient as the engine does (page started, an error for a failed fetch or an HTTP error status,
// visited history, progress 100, page finished). It runs no JavaScript.
package org.robolectric.webviewengine

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowPageLoadingWebView : ShadowWebView() {
  @RealObject private lateinit var webView: WebView
  private var progress = 0

  @Implementation
  override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
    super.loadUrl(url, additionalHttpHeaders)
    if (!url.startsWith("http:") && !url.startsWith("https:")) return
    progress = 0
    val status = try {
      (URL(url).openConnection() as HttpURLConnection).run {
        additionalHttpHeaders?.forEach { (name, value) -> setRequestProperty(name, value) }
        responseCode.also { (if (it < 400) inputStream else errorStream)?.use { body -> body.readBytes() }; disconnect() }
      }
    } catch (e: IOException) {
      null
    }
    val request = object : WebResourceRequest {
      override fun getUrl(): Uri = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders(): Map<String, String> = additionalHttpHeaders.orEmpty()
    }
    Handler(Looper.getMainLooper()).post {
      val client: WebViewClient = webViewClient ?: return@post
      client.onPageStarted(webView, url, null)
      if (status == null) {
        client.onReceivedError(webView, request, object : WebResourceError() {
          override fun getErrorCode() = WebViewClient.ERROR_CONNECT
          override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
        })
      } else {
        if (status >= 400) {
          client.onReceivedHttpError(webView, request, WebResourceResponse("text/html", "utf-8", status, "Error", emptyMap(), null))
        }
        pushEntryToHistory(url)
        client.doUpdateVisitedHistory(webView, url, false)
      }
      progress = 100
      client.onPageFinished(webView, url)
    }
  }

  @Implementation
  protected fun getProgress(): Int = progress
}
