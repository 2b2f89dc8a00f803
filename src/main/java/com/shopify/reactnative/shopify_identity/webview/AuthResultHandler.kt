package com.shopify.reactnative.shopify_identity.webview

import android.net.Uri
import android.util.Log

/**
 * Handles authentication results received from the web auth callback.
 * Forwards the result back to the currently registered [BrowserAuthCallback.onSuccess] via the
 * [BrowserAuth.getCallback] handler.
 */
class AuthResultHandler {
  companion object {
    private const val TAG = "Identity:AuthResult"

    /**
     * Handles the URI-based authentication response.
     *
     * @param uri The URI containing the authentication result
     */
    fun handleUriAuthResponse(uri: Uri) {
      Log.d(TAG, "Auth result received")
      // This throws IllegalStateException if no flow registered a callback, including after an
      // earlier result already cleared it.
      BrowserAuth.getCallback().onSuccess(uri)
    }
  }
}
