package com.shopify.reactnative.shopify_identity.webview

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Wrapper class around launching, communicating with & responding to results from
 * [BrowserAuthLauncherActivity].
 */
class BrowserAuth {

  /**
   * Launches the BrowserAuthLauncherActivity.
   *
   * @param url The authorization URL to launch
   * @param redirectScheme The app scheme associated with the caller app.
   * @param e2eHeaders Header key value pairs to inject into the auth browser
   * @param context The Android context from which to start the AuthBrowser
   * @param callback The callback to receive authorization result on
   */
  fun launchBrowserAuth(
    url: String,
    redirectScheme: String,
    e2eHeaders: Map<String, String>,
    context: Context,
    callback: BrowserAuthCallback
  ) {
    // Only one flow runs at a time. The new caller gets an error, and the pending callback stays
    // registered unchanged.
    if (currentCallback != null) {
      return callback.onError(
        IllegalStateException(
          "A callback was already set but has yet to be called. Will noop"
        )
      )
    }

    // The callback is set before launching, so both the catch below and the auth activities can
    // reach it through getCallback.
    setCallback(callback)
    try {
      launchBrowserAuthLauncherActivity(
        context,
        url,
        redirectScheme,
        e2eHeaders
      )
    } catch (e: Exception) {
      // This goes through the auto-clearing wrapper, so a failed launch clears the slot and a
      // later launch is allowed.
      getCallback().onError(e)
    }
  }

  /**
   * Launches BrowserAuthLauncherActivity with the URL to kick off the flow.
   */
  private fun launchBrowserAuthLauncherActivity(
    context: Context,
    url: String,
    redirectScheme: String,
    e2eHeaders: Map<String, String>
  ) {
    val launcherIntent = Intent(context, BrowserAuthLauncherActivity::class.java).apply {
      action = BrowserAuthLauncherActivity.LAUNCH_BROWSER_AUTH_ACTION
      putExtra(BrowserAuthLauncherActivity.EXTRA_AUTH_URL, url)
      putExtra(BrowserAuthLauncherActivity.EXTRA_REDIRECT_URL, redirectScheme)
      // The map is copied into a HashMap so it can travel as a Serializable extra. The launcher
      // reads it back with getSerializableExtra.
      putExtra(BrowserAuthLauncherActivity.EXTRA_E2E_HEADERS, HashMap<String, String>(e2eHeaders))
    }

    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) {
      launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    context.startActivity(launcherIntent)
  }

  companion object {
    private const val TAG = "Identity:BrowserAuth"

    // Callback shared between the auth activities
    private var currentCallback: BrowserAuthCallback? = null

    /**
     * Gets the currently registered callback.
     * @throws IllegalStateException if no callback is registered.
     */
    fun getCallback(): BrowserAuthCallback {
      return currentCallback ?: throw IllegalStateException("No callback set for BrowserAuth")
    }

    /**
     * Registers a new callback to receive authorization results.
     * The callback will automatically clear itself after one of its methods is called.
     */
    fun setCallback(callback: BrowserAuthCallback) {
      // The callback is stored wrapped, so every result path clears this slot.
      currentCallback = AutoClearingCallback(callback)
    }

    /**
     * Clears the current callback reference.
     * This is usually handled automatically by [AutoClearingCallback].
     */
    fun clearCallback() {
      currentCallback = null
    }
  }
}
