package com.shopify.reactnative.shopify_identity.webview

import android.net.Uri

/**
 * A callback interface for handling Android browser-based authentication results.
 * Implementations receive the result of a browser authentication flow.
 */
interface BrowserAuthCallback {
  /**
   * Called when the authentication flow completes successfully.
   *
   * @param uri The URI containing the authorization result
   */
  fun onSuccess(uri: Uri)

  /**
   * Called when an error occurs during the authentication flow.
   *
   * @param error The exception describing what went wrong
   */
  fun onError(error: Exception)

  /**
   * Called when the authentication flow is cancelled, such as when the user returns
   * from the auth browser without completing the flow.
   */
  fun onCancelled()
}
