/*
 * Forwards each string that page JavaScript passes to postMessage on to the onMessage callback
 * given at construction.
 */
package com.shopify.reactnativeshopifywebview

import android.webkit.JavascriptInterface

internal class MessageBridgeJavaScriptInterface(
  private val onMessage: (String) -> Unit,
) {
  @JavascriptInterface
  fun postMessage(message: String) {
    onMessage.invoke(message)
  }
}
