package com.shopify.reactnative.shopify_identity.webview

import android.net.Uri

/**
 * A wrapper for [BrowserAuthCallback] that automatically clears the callback from BrowserAuth
 * after any callback method is called.
 */
internal class AutoClearingCallback(
  private val delegate: BrowserAuthCallback
) : BrowserAuthCallback {

  override fun onSuccess(uri: Uri) {
    // The finally block clears the callback even if the delegate throws. A failed handler
    // therefore never blocks the next launchBrowserAuth call, which rejects while a callback is
    // set.
    try {
      delegate.onSuccess(uri)
    } finally {
      BrowserAuth.clearCallback()
    }
  }

  override fun onError(error: Exception) {
    try {
      delegate.onError(error)
    } finally {
      BrowserAuth.clearCallback()
    }
  }

  override fun onCancelled() {
    try {
      delegate.onCancelled()
    } finally {
      BrowserAuth.clearCallback()
    }
  }
}
