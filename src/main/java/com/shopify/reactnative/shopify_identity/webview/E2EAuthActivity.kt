/*
 * Hosts a full-screen WebView that loads the auth URL from the intent extras, adds the extra
 * headers on the identity host, optionally fills in and submits the password, and stops at the
 * first navigation that begins with the redirect scheme. onCreate reads the extras, then builds
 * the views and the client before loading, since both use the lateinit views. The redirect, the
 * cancel button or back key, and a missing URL each go through a handler that shares hasCompleted,
 * so only the first outcome is reported. Each handler clears the WebView, finishes, and 500 ms
 * later reports to the callback held in E2EAuth's companion.
 */
package com.shopify.reactnative.shopify_identity.webview

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * E2EAuthActivity - WebView-based E2E authentication with custom header injection
 */
class E2EAuthActivity : Activity() {
  /**
   * Extra keys that E2EAuth writes when it builds the launch intent; both sides must use the same
   * strings.
   */
  companion object {
    private const val TAG = "Identity:E2EAuthActivity"
    const val EXTRA_AUTH_URL = "auth_url"
    const val EXTRA_REDIRECT_SCHEME = "redirect_scheme"
    const val EXTRA_ADDITIONAL_HEADERS = "additional_headers"
    const val EXTRA_AUTOFILL_PASSWORD = "autofill_password"
  }

  /**
   * Set only in setupUI; onDestroy checks webView.isInitialized because onCreate can return before
   * setupUI runs.
   */
  private lateinit var webView: WebView
  private lateinit var progressBar: ProgressBar
  private lateinit var cancelButton: Button

  /**
   * Every URL starts with the empty string, so with no scheme extra the first navigation that
   * reaches shouldOverrideUrlLoading is handled as the redirect.
   */
  private var redirectScheme: String = ""
  private var additionalHeaders: Map<String, String> = emptyMap()
  private var autofillPassword: String? = null
  /**
   * Set by the first of handleCallback, handleCancel or finishWithError; the later ones return at
   * once, so the callback is called at most once per activity.
   */
  private var hasCompleted = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.d(TAG, "E2EAuthActivity onCreate")

    // Get parameters from intent
    val authUrl = intent.getStringExtra(EXTRA_AUTH_URL)
    // No views exist yet here, so cleanupWebView inside finishWithError throws on the
    // uninitialized webView; its own catch logs that, and the error is still reported.
    if (authUrl == null) {
      Log.e(TAG, "No auth URL provided")
      finishWithError("No auth URL provided")
      return
    }

    redirectScheme = intent.getStringExtra(EXTRA_REDIRECT_SCHEME) ?: ""
    // E2EAuth sends a HashMap; if the extra is missing or not a Map, the safe cast yields null and
    // no headers are added.
    @Suppress("UNCHECKED_CAST")
    additionalHeaders = (intent.getSerializableExtra(EXTRA_ADDITIONAL_HEADERS) as? Map<String, String>)
      ?: emptyMap()
    autofillPassword = intent.getStringExtra(EXTRA_AUTOFILL_PASSWORD)

    setupUI()
    setupWebView()
    loadUrl(authUrl)
  }

  private fun setupUI() {
    // Create main layout
    val layout = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
    }

    // Cancel button at top
    cancelButton = Button(this).apply {
      text = "Cancel"
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      )
      setOnClickListener { handleCancel() }
    }
    layout.addView(cancelButton)

    // Progress bar
    progressBar = ProgressBar(
      this,
      null,
      android.R.attr.progressBarStyleHorizontal,
    ).apply {
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      )
      visibility = View.GONE
    }
    layout.addView(progressBar)

    // WebView
    webView = WebView(this).apply {
      // Height 0 with weight 1 gives the WebView all the height the button and progress bar leave
      // free.
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        0,
        1.0f,
      )
    }
    layout.addView(webView)

    setContentView(layout)
  }

  private fun setupWebView() {
    WebView.setWebContentsDebuggingEnabled(true)

    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = true
      // Disable multiple windows
      setSupportMultipleWindows(false)
    }

    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
      ): Boolean {
        // Returning false for a request without a URL lets the WebView load it normally.
        val url = request?.url?.toString() ?: return false

        // Check for redirect callback
        if (url.startsWith(redirectScheme)) {
          Log.d(TAG, "Detected redirect URL: $url")
          // The redirect check runs before header injection, so a redirect URL is never reloaded
          // with headers.
          handleCallback(Uri.parse(url))
          return true
        }

        // Inject headers for identity domain requests that don't already have them.
        if (additionalHeaders.isNotEmpty() && isIdentityHost(url)) {
          val requestHeaders = request.requestHeaders
          // With headers {A, B} and a request carrying only A, B is missing, so the URL is loaded
          // again with both; returning true drops the original navigation.
          val isMissingHeaders = additionalHeaders.keys.any { key -> requestHeaders?.get(key) == null }

          if (isMissingHeaders) {
            view?.loadUrl(url, additionalHeaders)
            return true
          }
        }

        return false
      }

      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progressBar.visibility = View.VISIBLE
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        progressBar.visibility = View.GONE

        // Inject header interception script for E2E auth
        if (additionalHeaders.isNotEmpty() && isIdentityHost(url)) {
          injectHeadersToForms(view)
        }

        // Auto-fill the sign-in form with the E2E password only on the identity host
        autofillPassword?.takeIf { it.isNotEmpty() && isIdentityHost(url) }?.let { password ->
          view?.evaluateJavascript(autofillScript(password), null)
        }
      }
    }
  }

  private fun loadUrl(url: String) {
    // The first load carries the headers directly, since shouldOverrideUrlLoading is not relied on
    // to inject them for this URL.
    if (additionalHeaders.isNotEmpty()) {
      webView.loadUrl(url, additionalHeaders)
    } else {
      webView.loadUrl(url)
    }
  }

  private fun handleCallback(uri: Uri) {
    if (hasCompleted) return
    hasCompleted = true

    Log.d(TAG, "Handling callback: $uri")

    // The WebView is cleared and the activity finished first; the result is posted 500 ms later on
    // the main thread. If E2EAuth has no callback set, getCallback throws and the error is only
    // logged.
    cleanupWebView()
    finish()

    Handler(Looper.getMainLooper()).postDelayed({
      try {
        E2EAuth.getCallback().onSuccess(uri)
      } catch (e: Exception) {
        Log.e(TAG, "Error calling onSuccess callback", e)
      }
    }, 500L)
  }

  private fun handleCancel() {
    if (hasCompleted) return
    hasCompleted = true

    Log.d(TAG, "User cancelled")

    cleanupWebView()
    finish()

    Handler(Looper.getMainLooper()).postDelayed({
      try {
        E2EAuth.getCallback().onCancelled()
      } catch (e: Exception) {
        Log.e(TAG, "Error calling onCancelled callback", e)
      }
    }, 500L)
  }

  /**
   * Each step sits in one try, so a failure skips the remaining steps and is only logged; the
   * WebView itself is destroyed later in onDestroy.
   */
  private fun cleanupWebView() {
    try {
      webView.stopLoading()
      webView.loadUrl("about:blank")
      webView.clearHistory()
      webView.clearCache(true)
      webView.clearFormData()
    } catch (e: Exception) {
      Log.e(TAG, "Error preparing WebView for cleanup", e)
    }
  }

  /**
   * Inject JavaScript to intercept form submissions and add custom headers
   */
  private fun injectHeadersToForms(view: WebView?) {
    // Builds the body of a JavaScript object literal; {X-A=1, X-B=2} becomes "X-A": "1","X-B":
    // "2", inserted between braces in the script.
    val headersJson = additionalHeaders.entries.joinToString(",") { (key, value) ->
      """"$key": "$value""""
    }

    // The script wraps fetch and XMLHttpRequest.send to add the headers, and turns each POST form
    // submit into a fetch with the headers. A redirected response navigates to response.url, an OK
    // one replaces the document with the returned HTML, and a failed fetch navigates to the form
    // action.
    val script = """
            (function() {
                if (window._e2eHeadersInjected) {
                    return;
                }
                window._e2eHeadersInjected = true;

                // Intercept fetch
                const originalFetch = window.fetch;
                window.fetch = function(url, options = {}) {
                    options.headers = options.headers || {};
                    const customHeaders = {$headersJson};
                    Object.assign(options.headers, customHeaders);
                    return originalFetch(url, options);
                };

                // Intercept XMLHttpRequest
                const originalOpen = XMLHttpRequest.prototype.open;
                const originalSend = XMLHttpRequest.prototype.send;

                XMLHttpRequest.prototype.open = function(method, url, ...rest) {
                    this._url = url;
                    this._method = method;
                    return originalOpen.apply(this, [method, url, ...rest]);
                };

                XMLHttpRequest.prototype.send = function(...args) {
                    const customHeaders = {$headersJson};
                    for (const [key, value] of Object.entries(customHeaders)) {
                        this.setRequestHeader(key, value);
                    }
                    return originalSend.apply(this, args);
                };

                // Intercept form submissions
                document.addEventListener('submit', function(e) {
                    const form = e.target;
                    if (!form || form.tagName !== 'FORM') return;

                    // Only intercept POST forms
                    const method = (form.method || 'get').toLowerCase();
                    if (method !== 'post') return;

                    e.preventDefault();

                    // Build form data
                    const formData = new FormData(form);
                    const body = new URLSearchParams(formData);

                    // Submit via fetch with headers
                    const customHeaders = {$headersJson};
                    fetch(form.action || window.location.href, {
                        method: 'POST',
                        headers: {
                            'Content-Type': 'application/x-www-form-urlencoded',
                            ...customHeaders
                        },
                        body: body.toString(),
                        credentials: 'same-origin',
                        redirect: 'follow'
                    }).then(response => {
                        // A followed redirect's target is the response URL; the page goes there.
                        if (response.redirected) {
                            window.location.href = response.url;
                        } else if (response.ok) {
                            response.text().then(html => {
                                document.open();
                                document.write(html);
                                document.close();
                            });
                        }
                    }).catch(() => {
                        // fetch cannot follow a redirect to a non-http(s) scheme, such as the
                        // app's; the page then navigates to the form action, as before.
                        window.location.href = form.action || window.location.href;
                    });
                }, true);
            })();
        """.trimIndent()

    // The script's return value is not needed, so no result callback is passed.
    view?.evaluateJavascript(script, null)
  }

  private fun finishWithError(message: String) {
    if (hasCompleted) return
    hasCompleted = true

    Log.e(TAG, "Error: $message")

    cleanupWebView()
    finish()

    Handler(Looper.getMainLooper()).postDelayed({
      try {
        E2EAuth.getCallback().onError(Exception(message))
      } catch (e: Exception) {
        Log.e(TAG, "Error calling onError callback", e)
      }
    }, 500L)
  }

  /**
   * Back walks the WebView's history first; only at its first page does it cancel the session.
   */
  @Suppress("DEPRECATION")
  override fun onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack()
    } else {
      handleCancel()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    Log.d(TAG, "onDestroy called")
    try {
      if (::webView.isInitialized) {
        webView.destroy()
        Log.d(TAG, "WebView destroyed in onDestroy")
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error destroying WebView in onDestroy", e)
    }
  }
}

/**
 * The host must match exactly, so a subdomain of the compared host, or a null or empty URL, gives
 * false.
 */
internal fun isIdentityHost(url: String?): Boolean {
  if (url.isNullOrEmpty()) return false
  return try {
    Uri.parse(url).host == "accounts.shopify.com"
  } catch (e: Exception) {
    false
  }
}

/**
 * JavaScript injected after the sign-in page loads; fills in the password and submits the form.
 */
internal fun autofillScript(password: String): String {
  // Backslashes are escaped first so the backslashes added for quotes and line breaks are not
  // doubled; a'b becomes a\'b inside the single-quoted literal.
  val escaped = password
    .replace("\\", "\\\\")
    .replace("'", "\\'")
    .replace("\n", "\\n")
    .replace("\r", "\\r")

  // fill() reports true once the password is set and submit clicked, and false while the field or
  // button is missing or hidden. If the first try fails and an email is already entered, the email
  // step's submit is clicked to move on. A MutationObserver then retries fill() on each DOM change
  // until it succeeds or 30000 ms pass.
  return """
    (function() {
      var PASSWORD = '$escaped';
      var done = false;
      function fill() {
        if (done) return true;
        var pw = document.getElementById('account_password');
        var submit = document.querySelector('button.login-button, button[type="submit"][name="commit"]');
        if (!pw || !submit) return false;
        var wrapper = pw.closest('.next-input-wrapper');
        var visible = wrapper ? wrapper.offsetParent !== null : pw.offsetParent !== null;
        if (!visible) return false;
        if (pw.value !== PASSWORD) {
          pw.value = PASSWORD;
          pw.dispatchEvent(new Event('input', {bubbles: true}));
          pw.dispatchEvent(new Event('change', {bubbles: true}));
        }
        done = true;
        submit.click();
        return true;
      }
      if (fill()) return;
      var emailSubmit = document.querySelector('button.login-button, button[type="submit"][name="commit"]');
      if (emailSubmit && document.getElementById('account_email') && document.getElementById('account_email').value) {
        emailSubmit.click();
      }
      var observer = new MutationObserver(function() { if (fill()) observer.disconnect(); });
      observer.observe(document.body, {childList: true, subtree: true, attributes: true});
      setTimeout(function() { observer.disconnect(); }, 30000);
    })();
    """.trimIndent()
}
