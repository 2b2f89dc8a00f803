/*
 * Catches the first navigation of a popup WebView: each URL load is reported to onUrl and then
 * cancelled by returning true.
 */
package com.shopify.reactnativeshopifywebview

import android.webkit.WebResourceRequest
import android.webkit.WebViewClient

class UrlDetectingWebViewClient(
  val onUrl: (String?) -> Unit,
) : WebViewClient() {

  override fun shouldOverrideUrlLoading(
    view: android.webkit.WebView?,
    request: WebResourceRequest?,
  ): Boolean {
    onUrl.invoke(request?.url?.toString())
    return true
  }
}
