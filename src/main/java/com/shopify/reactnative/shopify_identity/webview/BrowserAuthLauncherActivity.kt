package com.shopify.reactnative.shopify_identity.webview

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

/**
 * Launches a Custom Tab instance to handle web-based authentication.
 */
class BrowserAuthLauncherActivity : Activity() {
  companion object {
    /**
     * Intent action for launching browser authentication.
     * Used to start the authentication flow with the required extras.
     */
    const val LAUNCH_BROWSER_AUTH_ACTION =
      "com.shopify.reactnative.shopify_identity.LAUNCH_BROWSER_AUTH"

    /**
     * Intent action for dismissing browser authentication.
     */
    const val DISMISS_BROWSER_AUTH_ACTION =
      "com.shopify.reactnative.shopify_identity.DISMISS_BROWSER_AUTH"

    /**
     * Intent extra key for the authentication URL.
     * Should contain the URL to load in the auth browser.
     */
    const val EXTRA_AUTH_URL = "auth_url"

    /**
     * Intent extra key for the redirect url.
     * Should contain the redirect url for injection into the caller app.
     */
    const val EXTRA_REDIRECT_URL = "redirect_url"

    /**
     * Intent extra key for E2E headers.
     * Should contain the headers to inject into the Auth Browser instance.
     */
    const val EXTRA_E2E_HEADERS = "e2e_headers"

    private const val TAG = "Identity:AuthLauncher"
  }

  /**
   * This is set only when onCreate receives a launch intent. launchBrowserAuth throws if it is
   * still null.
   */
  private var browserAuthType: BrowserAuthType? = null
  /**
   * The first onResume for a launch intent opens the tab. A later onResume still holding that
   * intent means the user came back from the tab.
   */
  private var hasRequestedAuth = false

  // Custom Tabs connection for handling headers
  private var customTabsClient: CustomTabsClient? = null
  private var customTabsSession: CustomTabsSession? = null
  private var customTabsServiceConnection: CustomTabsServiceConnection? = null

  private val redirectURL: String by lazy {
    intent.getStringExtra(EXTRA_REDIRECT_URL)
      ?: throw IllegalStateException("Require redirect URL in BrowserAuthLauncherActivity")
  }

  /**
   * The URL is read on first use from the current intent. It throws IllegalStateException if the
   * extra is absent.
   */
  private val authURL: String by lazy {
    intent.getStringExtra(EXTRA_AUTH_URL)
      ?: throw IllegalStateException("Auth URL is not initialized")
  }

  // E2E headers from the intent as a Map<String, String>
  @Suppress("UNCHECKED_CAST")
  private val e2eHeaders: Map<String, String> by lazy {
    // A missing or non-map extra gives an empty map, which selects the plain Custom Tab path.
    intent.getSerializableExtra(EXTRA_E2E_HEADERS) as? Map<String, String>
      ?: emptyMap()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A dismiss intent that creates a fresh instance leaves the auth type null.
    if (intent?.action == LAUNCH_BROWSER_AUTH_ACTION) {
      browserAuthType = getBrowserAuthType()
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // The intent is replaced so the onResume that follows acts on the new action, such as the
    // receiver's dismiss.
    setIntent(intent)
  }

  override fun onResume() {
    super.onResume()

    if (intent?.action == LAUNCH_BROWSER_AUTH_ACTION) {
      when {
        !hasRequestedAuth -> {
          hasRequestedAuth = true
          launchBrowserAuth()
        }

        else -> {
          // The launch intent is still current, so no redirect arrived. The flow is reported as
          // cancelled, and getCallback throws if the callback was already cleared.
          hasRequestedAuth = false
          finish()
          BrowserAuth.getCallback().onCancelled()
        }
      }
    }

    // A dismiss only closes this activity. The receiver has already delivered onSuccess.
    if (intent?.action == DISMISS_BROWSER_AUTH_ACTION) {
      hasRequestedAuth = false
      finish()
    }
  }

  override fun onStop() {
    super.onStop()
    // Clean up Custom Tabs connection
    customTabsServiceConnection?.let {
      try {
        unbindService(it)
      } catch (_: Exception) {
        // Service may already be unbound
      }
      // Nulling the connection means a later onStop skips the unbind.
      customTabsServiceConnection = null
    }
  }

  /**
   * Determines what kind of browser auth should be launched.
   *
   * For now, we only use [BrowserAuthType.CUSTOM_TAB].
   */
  private fun getBrowserAuthType(): BrowserAuthType {
    return BrowserAuthType.CUSTOM_TAB
  }

  /**
   * Launches the browser-based authentication flow using the type determined in
   * [getBrowserAuthType].
   */
  private fun launchBrowserAuth() {
    // This throws if onCreate never saw a launch intent.
    val authType = browserAuthType ?: throw IllegalStateException("Auth browser type not initialized")

    when (authType) {
      // The when is exhaustive over the enum, so a new auth type needs a branch here.
      BrowserAuthType.CUSTOM_TAB -> launchCustomTab(authURL)
    }
  }

  /**
   * Launches a Chrome Custom Tab with the specified URL and E2E headers.
   * When E2E headers are present, sets up a Custom Tabs session and service connection
   * so the headers can be passed in the browser headers extra.
   */
  private fun launchCustomTab(url: String) {
    Log.d(TAG, "launchCustomTab called with URL: $url")
    Log.d(TAG, "e2eHeaders: ${e2eHeaders.keys}")

    // Headers need a bound and validated session, so the tab opens asynchronously. Without
    // headers, it opens immediately.
    if (e2eHeaders.isNotEmpty()) {
      Log.d(TAG, "Using Custom Tabs with session for headers")
      setupCustomTabsSessionForE2eHeaders(url)
    } else {
      Log.d(TAG, "Using simple Custom Tabs without headers")
      // Simple Custom Tab without headers
      val customTabsIntent = CustomTabsIntent.Builder()
        .setShowTitle(true)
        .setUrlBarHidingEnabled(true)
        .build()
      customTabsIntent.launchUrl(this, Uri.parse(url))
    }
  }

  /** Ends the sign-in with an error: this activity finishes and the callback gets onError. */
  private fun finishWithError(message: String) {
    finish()
    BrowserAuth.getCallback().onError(IllegalStateException(message))
  }

  /**
   * Sets up a Custom Tabs session for E2E headers via CustomTabsService connection.
   */
  private fun setupCustomTabsSessionForE2eHeaders(url: String) {
    Log.d(TAG, "setupCustomTabsSessionForE2eHeaders called with URL: $url")
    // Passing null lets the library pick the default Custom Tabs browser. A null result means none
    // is installed.
    val packageName = CustomTabsClient.getPackageName(this, null)
    Log.d(TAG, "Custom Tabs package name: $packageName")

    if (packageName == null) {
      Log.d(TAG, "No Custom Tabs browser found")
      finishWithError("Custom tabs browser is not found")
      return
    }

    customTabsServiceConnection = object : CustomTabsServiceConnection() {
      // This runs asynchronously after the bind. The tab opens only once relationship validation
      // below reports success.
      override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        Log.d(TAG, "Custom Tabs service connected: $name")
        customTabsClient = client

        // Warm up the client for better performance
        client.warmup(0L)
        Log.d(TAG, "Custom Tabs client warmed up")

        // Create a verified session for the target URL
        val callback = object : CustomTabsCallback() {
          override fun onRelationshipValidationResult(
            relation: Int,
            requestedOrigin: Uri,
            result: Boolean,
            extras: Bundle?
          ) {
            Log.d(TAG, "Relationship validation result - relation: $relation, origin: $requestedOrigin, result: $result")
            if (result) {
              Log.d(TAG, "Session validated successfully, launching with headers")
              // Session is now validated, launch the Custom Tab with headers
              launchCustomTabsWithHeaders(url)
            } else {
              finishWithError("Unable to validate accounts.shopify.com assetlinks.json file with this build")
            }
          }
        }

        // newSession can return null. Without a session, or when the request is not accepted, no
        // validation result will come, so the flow ends with an error.
        customTabsSession = client.newSession(callback)
        Log.d(TAG, "Created Custom Tabs session, validating relationship")

        // Verify the relationship between the app and the origin
        val validating = customTabsSession?.validateRelationship(
          CustomTabsService.RELATION_USE_AS_ORIGIN,
          Uri.parse(url),
          null
        )
        if (validating != true) {
          finishWithError("Unable to start a Custom Tabs session")
        }
      }

      override fun onServiceDisconnected(name: ComponentName) {
        Log.d(TAG, "Custom Tabs service disconnected: $name")
        customTabsClient = null
        customTabsSession = null
      }
    }

    // Bind to the Custom Tabs service
    CustomTabsClient.bindCustomTabsService(this, packageName, customTabsServiceConnection!!)
  }

  /**
   * Launches the Custom Tab with E2E headers once the session is validated.
   * This is called from the session callback's [CustomTabsCallback.onRelationshipValidationResult]
   * method after [customTabsSession.validateRelationship] has returned with a successful result.
   */
  internal fun launchCustomTabsWithHeaders(url: String) {
    Log.d(TAG, "launchCustomTabsWithHeaders called with URL: $url")
    Log.d(TAG, "Headers to be added: ${e2eHeaders.keys}")

    // The builder accepts a null session, for example after onServiceDisconnected cleared it.
    val customTabsIntent = CustomTabsIntent.Builder(customTabsSession)
      .setShowTitle(true)
      .setUrlBarHidingEnabled(true)
      .build()

    // Add headers to the intent using the Android browser headers format
    val headers = Bundle()

    // Only header keys are logged, never values. Map keys are unique, so each header is put once.
    e2eHeaders.forEach { (key, value) ->
      headers.putString(key, value)
      Log.d(TAG, "Adding header: $key")
    }

    // Add the headers bundle to the intent using the Android browser headers extra
    customTabsIntent.intent.putExtra("com.android.browser.headers", headers)
    Log.d(TAG, "Added headers bundle to intent: ${headers.keySet()}")

    Log.d(TAG, "Launching Custom Tabs with headers")
    // The tab is launched from this activity, so returning from it resumes this activity. That
    // triggers the cancel branch unless a dismiss intent replaced the launch intent first.
    customTabsIntent.launchUrl(this, Uri.parse(url))
  }
}
