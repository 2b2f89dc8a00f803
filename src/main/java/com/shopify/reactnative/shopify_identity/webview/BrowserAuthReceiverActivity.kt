package com.shopify.reactnative.shopify_identity.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Activity that handles authentication redirects from browser-based auth flows.
 *
 * This activity is responsible for:
 * 1. Receiving the redirect after user authentication.
 * 2. Extracting the data URI from the intent.
 * 3. Passing the authorization result to [AuthResultHandler].
 * 4. Dismissing to [BrowserAuthLauncherActivity].
 */
class BrowserAuthReceiverActivity : Activity() {
  companion object {
    /**
     * Intent action for starting the auth browser receiver.
     */
    const val START_BROWSER_AUTH_RECEIVER_ACTION =
      "com.shopify.reactnative.shopify_identity.START_BROWSER_AUTH_RECEIVER"

    private const val TAG = "Identity:AuthReceiver"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    handleIntentFromCallback(intent)
  }

  private fun handleIntentFromCallback(intent: Intent) {
    // This throws NullPointerException if the redirect has no data URI. The result is delivered
    // before the dismiss is sent.
    AuthResultHandler.handleUriAuthResponse(intent.data!!)
    // A launcher receiving the dismiss action only finishes. It reports no cancel, because the
    // callback already received onSuccess.
    launchBrowserAuthLauncherActivity(this)
    finish()
  }

  private fun launchBrowserAuthLauncherActivity(context: Context) {
    val launcherIntent =
      Intent(context, BrowserAuthLauncherActivity::class.java).apply {
        action = BrowserAuthLauncherActivity.DISMISS_BROWSER_AUTH_ACTION
      }

    // No FLAG_ACTIVITY_NEW_TASK is set, so the launcher is started in the current task.
    context.startActivity(launcherIntent)
  }
}
