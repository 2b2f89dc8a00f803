package com.shopify.reactnative.shopify_identity.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

class E2EAuth(
  private val webviewCookieSyncer: WebviewCookieSyncer,
) {
  companion object {
    private const val TAG = "Identity:E2EAuth"
    private var currentCallback: BrowserAuthCallback? = null

    // Prevents launching another activity while a session is already in progress.
    private var sessionInProgress = false

    fun getCallback(): BrowserAuthCallback = currentCallback ?: throw IllegalStateException("No callback set for E2EAuth")

    fun setCallback(callback: BrowserAuthCallback) {
      // Stored wrapped in AutoClearingE2ECallback rather than as given.
      currentCallback = AutoClearingE2ECallback(callback)
    }

    fun clearCallback() {
      currentCallback = null
      // Resetting both fields here is what lets a later launchE2EAuth call pass its two guards.
      sessionInProgress = false
    }
  }

  /**
   * Launch E2E authentication session with custom headers
   *
   * @param url Authentication URL
   * @param redirectScheme Custom redirect scheme
   * @param additionalHeaders Map of custom headers to inject into WebView requests
   * @param autofillPassword Password used to complete the sign-in form automatically, if any
   * @param context Activity or Application context
   * @param callback Authentication callback
   */
  fun launchE2EAuth(
    url: String,
    redirectScheme: String,
    additionalHeaders: Map<String, String>,
    autofillPassword: String?,
    context: Context,
    callback: BrowserAuthCallback,
  ) {
    // Both guards run before sessionInProgress is set, so a rejected call leaves the running
    // session and its stored callback untouched.
    if (sessionInProgress) {
      callback.onError(IllegalStateException("E2E auth session already in progress"))
      return
    }

    if (currentCallback != null) {
      callback.onError(IllegalStateException("A callback was already set but has yet to be called. Will noop"))
      return
    }
    sessionInProgress = true

    setCallback(callback)

    Log.d(TAG, "Starting E2E auth session")
    Log.d(TAG, "URL: $url")
    Log.d(TAG, "Redirect scheme: $redirectScheme")
    Log.d(TAG, "Additional headers: $additionalHeaders")

    try {
      // Cookies are intentionally not cleared here, to preserve the login_hint flow.
      Log.d(TAG, "Skipping cookie clear to preserve login_hint flow")

      // Launch the activity
      launchE2EAuthActivity(context, url, redirectScheme, additionalHeaders, autofillPassword)
    } catch (e: Exception) {
      Log.e(TAG, "Error launching E2E auth activity", e)
      // setCallback already ran, so the error goes through the stored callback; sessionInProgress
      // stays true until clearCallback runs.
      getCallback().onError(e)
    }
  }

  private fun launchE2EAuthActivity(
    context: Context,
    url: String,
    redirectScheme: String,
    additionalHeaders: Map<String, String>,
    autofillPassword: String?,
  ) {
    val intent = Intent(context, E2EAuthActivity::class.java).apply {
      putExtra(E2EAuthActivity.EXTRA_AUTH_URL, url)
      putExtra(E2EAuthActivity.EXTRA_REDIRECT_SCHEME, redirectScheme)
      // Copied into a HashMap so the extra is Serializable; the activity reads it back with
      // getSerializableExtra.
      putExtra(E2EAuthActivity.EXTRA_ADDITIONAL_HEADERS, HashMap(additionalHeaders))
      autofillPassword?.let { putExtra(E2EAuthActivity.EXTRA_AUTOFILL_PASSWORD, it) }

      // If context is not an Activity, we need FLAG_ACTIVITY_NEW_TASK
      if (context !is Activity) {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
    }

    Log.d(TAG, "Launching E2EAuthActivity")
    context.startActivity(intent)
  }
}
