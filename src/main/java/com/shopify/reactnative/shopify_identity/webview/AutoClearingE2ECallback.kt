package com.shopify.reactnative.shopify_identity.webview

import android.net.Uri

/**
 * A wrapper for [BrowserAuthCallback] that automatically clears the callback from E2EAuth
 * after any callback method is called.
 */
internal class AutoClearingE2ECallback(
  private val delegate: BrowserAuthCallback
) : BrowserAuthCallback {

  override fun onSuccess(uri: Uri) {
    // This clears E2EAuth's callback, not BrowserAuth's, even when the delegate throws. Each of
    // the three methods does the same.
    try {
      delegate.onSuccess(uri)
    } finally {
      E2EAuth.clearCallback()
    }
  }

  override fun onError(error: Exception) {
    try {
      delegate.onError(error)
    } finally {
      E2EAuth.clearCallback()
    }
  }

  override fun onCancelled() {
    try {
      delegate.onCancelled()
    } finally {
      E2EAuth.clearCallback()
    }
  }
}
