/*
 * Extends the platform WebView with its own WebViewClient and WebChromeClient and reports page
 * activity to JavaScript through the native module's emitWebViewEventFor. Each loadUrl passes
 * through the client's shouldOverrideUrlLoading, which blocks javascript: URLs, reissues matching
 * redirects with authentication headers and can wait briefly for a decision from JavaScript.
 * Camera, microphone and geolocation prompts are held in fields until onPermissionRequestResolved
 * or a 30-second timeout settles them, and cleanup denies whatever is still pending. An internal
 * JavaScript bridge handles window.print and blob downloads. An optional script runs at document
 * start in the main frame only when the feature is supported, and otherwise at page start.
 */
package com.shopify.reactnativeshopifywebview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.webkit.ScriptHandler
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.google.gson.Gson
import com.shopify.reactnativeshopifywebview.ShopifyWebViewNativeModule.WebViewEvent
import com.shopify.reactnativeshopifywebview.utils.shopifyWebViewNativeModule
import com.shopify.reactnativeshopifywebview.utils.postOnMainThread
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Replaces the page's window.print with a call to the internal bridge, so print requests reach the
 * native print flow; onPageStarted evaluates it on every page start.
 */
const val PRINT_SCRIPT = """
(function () {
  window.print = function () {
    window._reactNativeWebViewInternalBridge.print();
  };
})();
"""

/**
 * A wrapper around Android's `WebView`, which adds:
 *
 * - Geolocation API support for web pages.
 * - The ability to print the web page by calling window.print().
 * - A mechanism to enable or disable third party cookies.
 */
class WebView(
    val clientId: String,
    private val applicationUserAgent: String?,
    context: Context,
    private val reactContext: ReactApplicationContext,
    private val redirectHeaderConfiguration: ReadableMap? = null,
    private val preferredContentMode: String? = null,
    private val pinchZoomEnabled: Boolean = false,
) : android.webkit.WebView(context) {

    companion object {
        /**
         * The fixed desktop user agent that becomes the default when preferredContentMode is
         * "desktop".
         */
        private const val DESKTOP_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        /**
         * "*" allows the document-start script on every origin; subframes are kept out by the
         * guard inside the script, not by these rules.
         */
        private val DOCUMENT_START_SCRIPT_ALLOWED_ORIGIN_RULES = setOf("*")
    }

    /**
     * Null when no document-start script is registered or the feature is unsupported;
     * onPageStarted reads that null as the signal to evaluate the script itself.
     */
    private var injectedJavaScriptOnLoadDocumentStartScriptHandler: ScriptHandler? = null

    /**
     * Assigning an equal value does nothing. Any change removes the old document-start
     * registration and registers the new value, and null leaves no registration.
     */
    var injectedJavaScriptOnLoad: String? = null
        set(value) {
            if (field == value) {
                return
            }

            field = value
            resetInjectedJavaScriptOnLoadDocumentStartScript()
        }

    /**
     * The last URL reported in loadEnded. Each page start clears it, so a repeated finish for the
     * same URL is reported only once per load.
     */
    private var lastLoadEndedUrl: String? = null
    /**
     * Set when a history clear is requested during a load; doUpdateVisitedHistory performs the
     * clear and resets the flag.
     */
    private var clearHistoryQueued: Boolean = false

    /**
     * Only one media request is tracked at a time; while isProcessingPermissionRequest is set,
     * onPermissionRequest ignores new requests.
     */
    private var currentPermissionRequest: PermissionRequest? = null
    private var isProcessingPermissionRequest: Boolean = false
    /**
     * The pending geolocation prompt and its origin; onPermissionRequestResolved, the timeout or
     * cleanup settles them.
     */
    private var geolocationPermissionCallback: GeolocationPermissions.Callback? = null
    private var geolocationPermissionOrigin: String? = null
    private var permissionRequestTimeout: Runnable? = null
    private var geolocationPermissionTimeout: Runnable? = null

    // Permission timeouts are posted and removed through this single handler.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Authentication header configuration for redirect URLs.
    // These patterns are used to match outgoing URLs in shouldOverrideUrlLoading.
    private val redirectUrlPatterns: List<String> =
        try {
            // A missing array gives an empty list, non-string entries are dropped, and a parse
            // error is logged and also gives an empty list. With an empty list, redirect header
            // handling is off.
            redirectHeaderConfiguration?.getArray("redirectUrlPatterns")
                ?.toArrayList()
                ?.filterIsInstance<String>() ?: emptyList()
        } catch (e: Exception) {
            android.util.Log.w("WebView", "Failed to parse redirectUrlPatterns", e)
            emptyList()
        }
    /**
     * Keeps only string-to-string pairs; for example, {"X-Token": "a", "n": 1} keeps only X-Token.
     * An empty map also turns redirect header handling off.
     */
    private val authenticationHeaders: Map<String, String> =
        try {
            (redirectHeaderConfiguration?.getMap("authenticationHeaders")?.toHashMap() as? Map<*, *>)
                ?.mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }
                ?.toMap() ?: emptyMap()
        } catch (e: Exception) {
            android.util.Log.w("WebView", "Failed to parse authenticationHeaders", e)
            emptyMap()
        }
    /**
     * Ids of blob downloads started by executeBlobDownload whose data has not arrived yet;
     * processDataUrl removes an id so its result is accepted only once.
     */
    private var activeBlobDownloadIds = mutableSetOf<String>()

    // Callbacks for handling shouldLoadRequest responses from JavaScript
    private val shouldLoadRequestCallbacks = ConcurrentHashMap<String, (Boolean) -> Unit>()

    // Whether a JavaScript `onShouldLoadUrl` callback decides if a request may load.
    var hasCustomShouldLoadRequestCallback: Boolean = false

    init {
        // Installs this class's own clients; loadUrl depends on webViewClient being Client for its
        // URL checks.
        webViewClient = Client()
        webChromeClient = ChromeClient()

        // Common defaults:
        settings.apply {
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptEnabled = true

            // WebAuthentication configuration for passkey support
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                WebSettingsCompat.setWebAuthenticationSupport(
                    this,
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP,
                )
                android.util.Log.d(
                    "WebView",
                    "WebAuthentication support enabled: ${
                        WebSettingsCompat.getWebAuthenticationSupport(
                            this,
                        )
                    }",
                )
            } else {
                android.util.Log.w(
                    "WebView",
                    "WebView does not support passkeys (WEB_AUTHENTICATION feature)",
                )
            }

            // Payment Request API configuration
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) {
                WebSettingsCompat.setPaymentRequestEnabled(this, true)
                WebSettingsCompat.setHasEnrolledInstrumentEnabled(this, true)
                android.util.Log.d("WebView", "Payment Request API enabled for WebView")
            } else {
                android.util.Log.d(
                    "WebView",
                    "Payment Request API not supported on this WebView version",
                )
            }

            // Enable Geolocation API by default.
            setGeolocationEnabled(true)
            setGeolocationDatabasePath(context.filesDir.path)

            // Apply content mode desktop settings.
            applyPreferredContentMode()

            // Enable pinch-to-zoom if requested.
            if (pinchZoomEnabled) {
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
            }
        }

        // Public API defaults:
        setUserAgent(null)

        // The name must match the one that PRINT_SCRIPT and the blob download script call.
        addJavascriptInterface(WebViewBridge(), "_reactNativeWebViewInternalBridge")

        // Calling onPageFinished first can emit loadEnded for the download URL when progress is
        // 100. Blob URLs are then read inside the page and come back through processDataUrl; other
        // URLs emit downloadRequested with a file name guessed from the URL, Content-Disposition
        // and MIME type.
        setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            webViewClient.onPageFinished(this, url)

            if (url.startsWith("blob:")) {
                executeBlobDownload(url, mimetype)
                return@setDownloadListener
            }

            val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
            emitDownloadRequestEvent(url, mimetype, userAgent, filename)
        }
    }

    /**
     * Whether the WebView is detached or held by the parking container.
     */
    val isParked: Boolean
        get() {
            // A WebView with no parent also counts as parked, so the lifecycle callback can move
            // WebViews that parkWebView could not attach.
            val parent = parent ?: return true
            return (parent as? View)?.id == R.id.webview_parking_container
        }

    override fun onDraw(canvas: Canvas) {
        // When the global flag is set and the view is wider than it is tall, a full-canvas layer
        // is saved before drawing, so the content is drawn into an offscreen buffer.
        if (ShopifyWebViewNativeModule.shouldForceWebViewToDrawOffscreenInLandscape && width > height) {
            canvas.saveLayer(null, null)
        }
        super.onDraw(canvas)
    }

    /**
     * A load without headers is forwarded with an empty map, so both overloads share one path.
     */
    override fun loadUrl(url: String) {
        loadUrl(url, emptyMap())
    }

    override fun loadUrl(
        url: String,
        additionalHttpHeaders: Map<String, String>,
    ) {
        // Route programmatic loads through the client's URL checks as well.
        val request =
            object : WebResourceRequest {
                override fun getUrl(): Uri = Uri.parse(url)

                override fun isForMainFrame(): Boolean = true

                override fun isRedirect(): Boolean = false

                override fun hasGesture(): Boolean = false

                override fun getMethod(): String = "GET"

                override fun getRequestHeaders(): Map<String, String> = additionalHttpHeaders
            }

        // The request built above is a main-frame GET without a gesture, so programmatic loads
        // also match the redirect-header rule. true from the client means the URL was blocked or
        // another load was already started, so this load is skipped. For example, a redirect
        // reissued with headers comes back here carrying them; hasHeadersAlready is then true and
        // the load goes ahead.
        if (!webViewClient.shouldOverrideUrlLoading(this, request)) {
            super.loadUrl(url, additionalHttpHeaders)
        }
    }

    private fun canLoadWebViewUrl(url: String): Boolean {
        // Trims leading and trailing characters up to the space character, removes tabs and line
        // breaks anywhere, then lowercases. For example, " Java\nScript:x" becomes "javascript:x"
        // and is rejected.
        val normalizedUrl =
            url.trim { it <= ' ' }
                .filter { it != '\t' && it != '\n' && it != '\r' }
                .lowercase(Locale.ROOT)
        return !normalizedUrl.startsWith("javascript:")
    }

    fun onShouldLoadRequestResolved(
        requestId: String,
        result: Boolean,
    ) {
        // Calls the callback and then removes it; an unknown or already timed-out requestId does
        // nothing.
        val callback = shouldLoadRequestCallbacks[requestId]

        callback?.invoke(result)
        shouldLoadRequestCallbacks.remove(requestId)
    }

    /**
     * A pending media request comes first: if one exists, only it is settled and any geolocation
     * prompt keeps waiting. Each timeout is cancelled before the answer is applied, so the timeout
     * cannot deny afterwards. The geolocation answer is passed with retain set to false, so the
     * origin is asked again next time.
     */
    fun onPermissionRequestResolved(granted: Boolean) {
        permissionRequestTimeout?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
            permissionRequestTimeout = null
        }

        currentPermissionRequest?.let { request ->
            if (granted) {
                configureAudioForWebRTC()
                request.grant(request.resources)
            } else {
                request.deny()
                releaseAudioFocus()
            }
            currentPermissionRequest = null
            isProcessingPermissionRequest = false
            return
        }

        geolocationPermissionTimeout?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
            geolocationPermissionTimeout = null
        }

        geolocationPermissionCallback?.let { callback ->
            geolocationPermissionOrigin?.let { origin ->
                callback.invoke(origin, granted, false)
            }
            geolocationPermissionCallback = null
            geolocationPermissionOrigin = null
            isProcessingPermissionRequest = false
            return
        }

        // Reached when nothing is pending; the flag is cleared anyway.
        isProcessingPermissionRequest = false
    }

    /**
     * Disables keyboard observation by consuming all window insets applied
     * to the WebView.
     */
    fun disableKeyboardObservers() {
        // Returning CONSUMED keeps every inset, the keyboard inset among them, from reaching the
        // WebView and its children.
        setOnApplyWindowInsetsListener { _, insets -> WindowInsets.CONSUMED }
    }

    /**
     * Sets whether the background of the WebView should be transparent.
     */
    fun setBackgroundTransparent(transparent: Boolean) {
        if (transparent) {
            setBackgroundColor(Color.TRANSPARENT)
        } else {
            setBackgroundColor(Color.WHITE)
        }
    }

    /**
     * Sets the device to communication mode with the speakerphone off and requests transient focus
     * on the voice-call stream; failures are only logged. With a null listener, later focus
     * changes are not observed.
     */
    private fun configureAudioForWebRTC() {
        try {
            (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.apply {
                mode = AudioManager.MODE_IN_COMMUNICATION
                isSpeakerphoneOn = false

                val audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null

                requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("WebView", "Failed to configure audio for WebRTC", e)
        }
    }

    /**
     * Gives up focus for the same null listener and returns to normal audio mode. Denial, timeout
     * and cleanup all call it.
     */
    private fun releaseAudioFocus() {
        try {
            (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.apply {
                val audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
                abandonAudioFocus(audioFocusChangeListener)
                mode = AudioManager.MODE_NORMAL
            }
        } catch (e: Exception) {
            android.util.Log.e("WebView", "Failed to release audio focus", e)
        }
    }

    /**
     * Sets the user agent of the WebView. When `userAgent` is null, the
     * default user agent is used, followed by the `applicationUserAgent`
     * if one is set.
     */
    fun setUserAgent(userAgent: String?) {
        // For example, desktop mode with applicationUserAgent "App/1" and a null userAgent gives
        // DESKTOP_USER_AGENT + " App/1". A non-null userAgent is used alone, with no suffix; the
        // constructor calls this with null.
        val defaultUA =
            when (preferredContentMode) {
                "desktop" -> DESKTOP_USER_AGENT
                else -> WebSettings.getDefaultUserAgent(context)
            }

        settings.userAgentString = userAgent ?: applicationUserAgent?.let { defaultUA + " " + it } ?: defaultUA
    }

    private fun applyPreferredContentMode() {
        // In desktop mode the page lays out to its own viewport width and is zoomed out to fit the
        // screen.
        if (preferredContentMode == "desktop") {
            settings.apply {
                useWideViewPort = true
                loadWithOverviewMode = true
            }
        }
    }

    fun clearHistoryAfterLoading() {
        // Progress below 100 means a load is under way, so the clear waits for
        // doUpdateVisitedHistory and the entry being loaded survives it.
        if (progress < 100) {
            clearHistoryQueued = true
        } else {
            clearHistory()
            clearHistoryQueued = false
        }
    }

    /**
     * The callback runs at once when there is no activity or no PrintManager; otherwise it runs
     * when the wrapped adapter finishes.
     */
    fun print(onPrintDialogDismissed: (() -> Unit)? = null) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            onPrintDialogDismissed?.invoke()
            return
        }

        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager

        if (printManager != null) {
            // Falls back to "Document" when the page has no title.
            val title = this.title ?: "Document"
            val printAdapter = createPrintDocumentAdapter(title)

            // Delegates to the WebView's adapter and reports when printing finishes.
            val customPrintAdapter =
                object : PrintDocumentAdapter() {
                    override fun onStart() {
                        printAdapter.onStart()
                    }

                    override fun onLayout(
                        oldAttributes: PrintAttributes?,
                        newAttributes: PrintAttributes?,
                        cancellationSignal: CancellationSignal?,
                        callback: PrintDocumentAdapter.LayoutResultCallback?,
                        extras: Bundle?,
                    ) {
                        printAdapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)
                    }

                    override fun onWrite(
                        pages: Array<out PageRange>?,
                        destination: ParcelFileDescriptor?,
                        cancellationSignal: CancellationSignal?,
                        callback: PrintDocumentAdapter.WriteResultCallback?,
                    ) {
                        printAdapter.onWrite(pages, destination, cancellationSignal, callback)
                    }

                    // The print framework calls onFinish when the print UI is done, and that call
                    // settles the JavaScript print promise.
                    override fun onFinish() {
                        printAdapter.onFinish()
                        onPrintDialogDismissed?.invoke()
                    }
                }

            printManager.print(
                title,
                customPrintAdapter,
                PrintAttributes.Builder().build(),
            )
        } else {
            onPrintDialogDismissed?.invoke()
        }
    }

    fun setThirdPartyCookies(accept: Boolean) {
        // Third-party cookie acceptance is set per WebView but stored by the process-wide
        // CookieManager.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, accept)
    }

    /**
     * Releases everything this WebView may hold before destroy: the document-start script, audio
     * focus, and any pending media or geolocation request, each of which is denied instead of
     * being left open. Errors from a deny are logged so the remaining steps still run.
     */
    fun cleanup() {
        removeInjectedJavaScriptOnLoadDocumentStartScript()
        releaseAudioFocus()

        permissionRequestTimeout?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
            permissionRequestTimeout = null
        }

        currentPermissionRequest?.let { request ->
            try {
                request.deny()
            } catch (e: Exception) {
                android.util.Log.e("WebView", "Failed to deny permission request during cleanup", e)
            }
            currentPermissionRequest = null
        }
        isProcessingPermissionRequest = false

        geolocationPermissionTimeout?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
            geolocationPermissionTimeout = null
        }

        geolocationPermissionCallback?.let { callback ->
            geolocationPermissionOrigin?.let { origin ->
                try {
                    callback.invoke(origin, false, false)
                } catch (e: Exception) {
                    android.util.Log.e(
                        "WebView",
                        "Failed to deny geolocation permission during cleanup",
                        e,
                    )
                }
            }
            geolocationPermissionCallback = null
            geolocationPermissionOrigin = null
        }
    }

    override fun destroy() {
        // Removes the script handler before the native view is torn down; a second removal is
        // harmless because the handler is set to null.
        removeInjectedJavaScriptOnLoadDocumentStartScript()
        super.destroy()
    }

    private fun supportsDocumentStartScript(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

    /**
     * The old registration is always dropped first, so setting null, or running on a device
     * without the feature, leaves no document-start script; onPageStarted then evaluates the
     * script at page start.
     */
    private fun resetInjectedJavaScriptOnLoadDocumentStartScript() {
        removeInjectedJavaScriptOnLoadDocumentStartScript()

        val script = injectedJavaScriptOnLoad ?: return
        if (!supportsDocumentStartScript()) {
            return
        }

        injectedJavaScriptOnLoadDocumentStartScriptHandler =
            WebViewCompat.addDocumentStartJavaScript(
                this,
                mainFrameOnlyDocumentStartScript(script),
                DOCUMENT_START_SCRIPT_ALLOWED_ORIGIN_RULES,
            )
    }

    /**
     * Places a guard that throws in subframes after the script's directive prologue, so directives
     * such as "use strict" stay first and keep their effect. For example, "'use strict';\nfoo()"
     * becomes "'use strict';\n" + guard + "\nfoo()". The capacity is the exact total plus 2 for
     * the two optional line breaks.
     */
    private fun mainFrameOnlyDocumentStartScript(script: String): String {
        val directivePrologueEnd = findDirectivePrologueEnd(script)
        val directivePrologue = script.substring(0, directivePrologueEnd)
        val remainingScript = script.substring(directivePrologueEnd)

        return buildString(
            directivePrologue.length +
                remainingScript.length +
                "if (window.self !== window.top) {\n".length +
                "    throw new Error(\"ShopifyWebView skipped a main-frame-only document-start script in a subframe\");\n".length +
                "}".length +
                2,
        ) {
            append(directivePrologue)

            // A line break goes between prologue and guard only when the prologue does not already
            // end in one; with an empty prologue the guard opens the script.
            if (isNotEmpty() && last() != '\n' && last() != '\r') {
                append('\n')
            }

            append("if (window.self !== window.top) {\n")
            append("    throw new Error(\"ShopifyWebView skipped a main-frame-only document-start script in a subframe\");\n")
            append("}")

            // The same applies to the remainder: a line break is added unless the remainder is
            // empty or already starts with one.
            if (remainingScript.isNotEmpty() && remainingScript.first() != '\n' && remainingScript.first() != '\r') {
                append('\n')
            }

            append(remainingScript)
        }
    }

    /**
     * Walks statement by statement. Each statement must be a single- or double-quoted literal on
     * one line, followed by optional spaces or tabs and then ';', a line break or the end of the
     * script. The result is the index just after the last directive accepted; the first statement
     * of any other shape ends the scan. For "'use strict';\nfoo()" the result is 13, just after
     * the ';'.
     */
    private fun findDirectivePrologueEnd(script: String): Int {
        var index = 0

        while (index < script.length) {
            val statementStart = skipWhitespaceAndComments(script, index)
            // Only whitespace or comments follow, and they stay in the remainder.
            if (statementStart >= script.length) {
                return index
            }

            val quote = script[statementStart]
            if (quote != '\'' && quote != '"') {
                return index
            }

            // An unterminated literal ends the prologue before it.
            val stringEnd = findStringLiteralEnd(script, statementStart, quote) ?: return index
            var afterLiteral = stringEnd + 1

            while (afterLiteral < script.length && (script[afterLiteral] == ' ' || script[afterLiteral] == '\t')) {
                afterLiteral += 1
            }

            // A directive without ';' that ends at a line break leaves the index on that break.
            // One that ends the script makes the whole script the prologue; for example, "'use
            // strict'" leaves an empty remainder.
            if (afterLiteral < script.length && script[afterLiteral] == ';') {
                afterLiteral += 1
            } else if (afterLiteral < script.length && script[afterLiteral] != '\n' && script[afterLiteral] != '\r') {
                // Any other text on the same line, as in "'a' + b", makes the literal part of an
                // expression, not a directive.
                return index
            }

            index = afterLiteral
        }

        return index
    }

    private fun skipWhitespaceAndComments(
        script: String,
        startIndex: Int,
    ): Int {
        var index = startIndex

        while (index < script.length) {
            when {
                script[index].isWhitespace() -> {
                    index += 1
                }

                script.startsWith("//", index) -> {
                    index += 2

                    while (index < script.length && script[index] != '\n' && script[index] != '\r') {
                        index += 1
                    }
                }

                script.startsWith("/*", index) -> {
                    val commentEnd = script.indexOf("*/", startIndex = index + 2)
                    if (commentEnd == -1) {
                        return index
                    }

                    index = commentEnd + 2
                }

                else -> {
                    return index
                }
            }
        }

        return index
    }

    /**
     * Returns the index of the closing quote, or null. A backslash skips the next character, so \"
     * does not close the literal; a raw line break or the end of input means there is no
     * single-line literal.
     */
    private fun findStringLiteralEnd(
        script: String,
        startIndex: Int,
        quote: Char,
    ): Int? {
        var index = startIndex + 1

        while (index < script.length) {
            when {
                script[index] == '\\' -> {
                    index += 2
                }

                script[index] == quote -> {
                    return index
                }

                script[index] == '\n' || script[index] == '\r' -> {
                    return null
                }

                else -> {
                    index += 1
                }
            }
        }

        return null
    }

    private fun removeInjectedJavaScriptOnLoadDocumentStartScript() {
        injectedJavaScriptOnLoadDocumentStartScriptHandler?.remove()
        injectedJavaScriptOnLoadDocumentStartScriptHandler = null
    }

    private fun emitHistoryUpdatedEvent() {
        // History is read when the event is built. backList holds the URLs of the entries before
        // the current index, oldest first: currentIndex 2 gives items 0 and 1, and at index 0 the
        // range 0..-1 is empty.
        postOnMainThread {
            reactContext.shopifyWebViewNativeModule
                .emitWebViewEventFor(clientId, WebViewEvent.historyUpdated) {
                    val history = this@WebView.copyBackForwardList()
                    val backList = WritableNativeArray()
                    for (i in 0..history.currentIndex - 1) {
                        val item = history.getItemAtIndex(i)
                        backList.pushString(item.url)
                    }

                    putMap(
                        "event",
                        Arguments.createMap().apply {
                            // This is the WebView's current URL, not the url passed to
                            // doUpdateVisitedHistory.
                            putString("url", url)
                            putBoolean("canGoBack", canGoBack())
                            putBoolean("canGoForward", canGoForward())
                            putArray("backList", backList)
                        },
                    )
                }
        }
    }

    private fun emitNavigationResponseEvent(
        url: String?,
        statusCode: Int,
        responseHeaders: Map<String, String>?,
        isForMainFrame: Boolean,
    ) {
        reactContext.shopifyWebViewNativeModule
            .emitWebViewEventFor(clientId, WebViewEvent.navigationResponse) {
                val headerMap = Arguments.createMap()
                // Header names are lowercased; if two names differ only in case, one of the values
                // overwrites the other.
                responseHeaders?.forEach { entry ->
                    headerMap.putString(entry.key.lowercase(), entry.value)
                }
                putMap(
                    "event",
                    Arguments.createMap().apply {
                        putString("url", url)
                        putInt("statusCode", statusCode)
                        putMap("headers", headerMap)
                        putBoolean("isForMainFrame", isForMainFrame)
                    },
                )
            }
    }

    private fun emitDownloadRequestEvent(
        url: String,
        mimeType: String,
        userAgent: String? = null,
        suggestedFilename: String? = null,
    ) {
        reactContext
            .shopifyWebViewNativeModule
            .emitWebViewEventFor(clientId, WebViewEvent.downloadRequested) {
                // cookieHeader carries the CookieManager cookies for this URL, or null when there
                // are none.
                val cookieManager = CookieManager.getInstance()
                val cookies = cookieManager.getCookie(url)

                putMap(
                    "request",
                    Arguments.createMap().apply {
                        putString("url", url)
                        putString("mimeType", mimeType)
                        putString("userAgent", userAgent)
                        putString("suggestedFilename", suggestedFilename)
                        putString("cookieHeader", cookies)
                    },
                )
            }
    }

    private fun executeBlobDownload(
        url: String,
        mimeType: String,
    ) {
        // The text after "blob:" must parse as a java.net.URL, or the download is dropped without
        // an event. The full URL and the MIME type are then JSON-encoded with Gson, so they are
        // placed in the script as quoted, escaped string literals.
        val safeUrl =
            try {
                URL(url.removePrefix("blob:"))
                Gson().toJson(url)
            } catch (e: Exception) {
                return // URL is invalid.
            }
        val safeMimeType = Gson().toJson(mimeType)
        // A random id links the page's reply to this request. The page fetches the blob, reads it
        // as a data URL and hands it back through processDataUrl, but only for a 200 status.
        val id = UUID.randomUUID().toString()

        activeBlobDownloadIds.add(id) // Ensure we can only process this download once.

        evaluateJavascript(
            """
            (function (downloadId, blobUrl, mimeType) {
                var request = new XMLHttpRequest();
                request.open('GET', blobUrl);
                request.responseType = 'blob';

                request.onload = function() {
                    if (request.status === 200) {
                      var fileReader = new FileReader();
                      fileReader.readAsDataURL(request.response);
                      fileReader.onloadend = function() {
                          window._reactNativeWebViewInternalBridge.processDataUrl(downloadId, fileReader.result, mimeType);
                      };
                    }
                };

                request.send();
            })("$id", $safeUrl, $safeMimeType)
        """.trimIndent(),
            null,
        )
    }

    /**
     * True when the request already carries any of the configured authentication header names;
     * shouldOverrideUrlLoading uses it so a load it has already reissued with headers is not
     * reissued again.
     */
    fun hasHeadersAlready(request: WebResourceRequest): Boolean {
        val headers = request.requestHeaders ?: return false
        return authenticationHeaders.keys.any { headers.containsKey(it) }
    }

    private inner class WebViewBridge {
        /**
         * Methods of a JavaScript interface are called on a background thread, so print is posted
         * through postOnMainThread.
         */
        @JavascriptInterface
        fun print() {
            postOnMainThread {
                this@WebView.print()
            }
        }

        @JavascriptInterface
        fun processDataUrl(
            downloadId: String,
            dataUrl: String,
            mimeType: String,
        ) {
            // remove returns false for an unknown or already handled id, so each id emits
            // downloadRequested with its data URL at most once.
            val wasAlreadyProcessed = activeBlobDownloadIds.remove(downloadId) == false

            if (wasAlreadyProcessed) return // Ensure we can only process this download once.

            emitDownloadRequestEvent(dataUrl, mimeType)
        }
    }

    private inner class Client : WebViewClient() {
        override fun onPageStarted(
            view: android.webkit.WebView?,
            url: String?,
            favicon: Bitmap?,
        ) {
            // Clearing lastLoadEndedUrl lets the next finish for the same URL emit loadEnded
            // again.
            super.onPageStarted(view, url, favicon)
            lastLoadEndedUrl = null

            // Installs the window.print override again on every page start.
            evaluateJavascript(
                PRINT_SCRIPT,
                null,
            )

            // Runs the script at page start with evaluateJavascript when no document-start script
            // is registered.
            if (injectedJavaScriptOnLoadDocumentStartScriptHandler == null) {
                injectedJavaScriptOnLoad?.let { evaluateJavascript(it, null) }
            }
        }

        override fun onPageFinished(
            view: android.webkit.WebView?,
            url: String?,
        ) {
            super.onPageFinished(view, url)

            // loadEnded is sent only at 100 progress and only for a URL different from the last
            // one reported; for example, two onPageFinished calls for the same URL in one load
            // emit once.
            if ((view?.progress ?: 0) == 100) {
                if (url == lastLoadEndedUrl) return
                this@WebView.lastLoadEndedUrl = url

                reactContext.shopifyWebViewNativeModule
                    .emitWebViewEventFor(clientId, WebViewEvent.loadEnded) {
                        putMap(
                            "event",
                            Arguments.createMap().apply {
                                putString("url", url)
                            },
                        )
                    }
            }
        }

        override fun onReceivedError(
            view: android.webkit.WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?,
        ) {
            super.onReceivedError(view, request, error)

            // If we receive an error for the main frame, emit a `loadFailed` event.
            if (request?.isForMainFrame == true) {
                // The event carries the WebView's current URL, which can differ from the URL of
                // the failed request.
                reactContext.shopifyWebViewNativeModule
                    .emitWebViewEventFor(clientId, WebViewEvent.loadFailed) {
                        putMap(
                            "event",
                            Arguments.createMap().apply {
                                putString("url", this@WebView.url)
                            },
                        )
                    }
            }
        }

        override fun onReceivedHttpError(
            view: android.webkit.WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?,
        ) {
            super.onReceivedHttpError(view, request, errorResponse)

            // The platform reports only error-status responses here, so successful main-frame
            // responses never produce navigationResponse.
            if (request?.isForMainFrame == true && errorResponse != null) {
                emitNavigationResponseEvent(
                    url = request.url?.toString(),
                    statusCode = errorResponse.statusCode,
                    responseHeaders = errorResponse.responseHeaders,
                    isForMainFrame = true,
                )
            }
        }

        override fun doUpdateVisitedHistory(
            view: android.webkit.WebView?,
            url: String?,
            isReload: Boolean,
        ) {
            super.doUpdateVisitedHistory(view, url, isReload)

            // Performs the clear queued by clearHistoryAfterLoading once the new entry is
            // recorded, then reports the history.
            if (clearHistoryQueued) {
                clearHistory()
                clearHistoryQueued = false
            }

            emitHistoryUpdatedEvent()
        }

        override fun shouldOverrideUrlLoading(
            view: android.webkit.WebView?,
            request: WebResourceRequest?,
        ): Boolean {
            val url = request?.url?.toString()
            // Returning true cancels the navigation; the log line leaves the URL out.
            if (url != null && !canLoadWebViewUrl(url)) {
                Log.w("WebView", "Blocked unsafe WebView URL scheme")
                return true
            }

            // Handle authentication headers for redirected URLs.
            if (redirectUrlPatterns.isNotEmpty() && authenticationHeaders.isNotEmpty() && request != null && !request.hasGesture()) {
                // Check if the URL matches any of the redirect patterns.
                val matchesPattern =
                    redirectUrlPatterns.any { pattern ->
                        request.url.toString().lowercase().contains(pattern.lowercase())
                    }
                // The test is a case-insensitive substring match on the whole URL; for example,
                // the pattern "/Callback" matches any URL containing "/callback". Only navigations
                // without a user gesture qualify. Existing request headers are kept, and
                // configured headers replace any with the same name.
                if (matchesPattern && !hasHeadersAlready(request)) {
                    // Load the URL with the configured authentication headers.
                    val customHeaders = mutableMapOf<String, String>()

                    // Copy any existing headers.
                    request.requestHeaders?.let { existingHeaders ->
                        customHeaders.putAll(existingHeaders)
                    }

                    // Add our authentication headers.
                    customHeaders.putAll(authenticationHeaders)

                    // Load the URL with the custom headers.
                    view?.loadUrl(request.url.toString(), customHeaders)
                    // The original navigation is cancelled because the one carrying headers has
                    // already started.
                    return true
                }
            }

            // If a custom `onShouldLoadUrl` JavaScript callback is defined,
            // then we will wait for the JavaScript to respond before
            // deciding if the request should be allowed or blocked.
            if (hasCustomShouldLoadRequestCallback && request != null) {
                // The calling thread blocks for up to 250 ms until onShouldLoadRequestResolved
                // completes the future. An answer of true returns false and lets the load proceed;
                // false cancels it.
                val requestId = UUID.randomUUID().toString()
                val future = CompletableFuture<Boolean>()

                shouldLoadRequestCallbacks[requestId] = { allowed: Boolean -> future.complete(allowed) }

                reactContext.shopifyWebViewNativeModule
                    .emitWebViewEventFor(clientId, WebViewEvent.shouldLoadUrlRequested) {
                        putString("requestId", requestId)
                        putMap(
                            "request",
                            Arguments.createMap().apply {
                                putString("url", request.url.toString())
                            },
                        )
                    }

                return try {
                    // On timeout or any other failure, shouldLoadUrlTimedOut is emitted and the
                    // callback is dropped, so a late answer does nothing and the load is allowed.
                    !future.get(250, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    reactContext.shopifyWebViewNativeModule
                        .emitWebViewEventFor(clientId, WebViewEvent.shouldLoadUrlTimedOut) {
                            putMap(
                                "request",
                                Arguments.createMap().apply {
                                    putString("url", request.url.toString())
                                },
                            )
                        }

                    shouldLoadRequestCallbacks.remove(requestId)
                    false // final fallback
                }
            }

            // The platform default applies when none of the rules above has decided.
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onRenderProcessGone(
            view: android.webkit.WebView?,
            detail: RenderProcessGoneDetail?,
        ): Boolean {
            // Returning `true` lets the app continue after the render process is gone.

            if (detail?.didCrash() == true) {
                android.util.Log.e("WebView", "The WebView rendering process crashed.")
            } else {
                android.util.Log.w("WebView", "The WebView rendering process was killed by the system.")
            }

            // A null detail is reported as crashed. With a null view nothing is emitted and true
            // is still returned.
            if (view == null) {
                return true
            }

            reactContext.shopifyWebViewNativeModule
                .emitWebViewEventFor(clientId, WebViewEvent.renderProcessGone) {
                    putMap(
                        "event",
                        Arguments.createMap().apply {
                            putBoolean("crashed", detail?.didCrash() ?: true)
                            putString("url", view.url)
                            putString(
                                "message",
                                if (detail?.didCrash() == true) {
                                    "WebView rendering process crashed"
                                } else {
                                    "WebView rendering process was killed by the system"
                                },
                            )
                        },
                    )
                }

            return true
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onCreateWindow(
            view: android.webkit.WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?,
        ): Boolean {
            // The popup is a throwaway WebView handed to the platform through the
            // WebViewTransport. Its first navigation destroys it and reports the URL as
            // createWindowRequested, so JavaScript decides what to do with the new window. A null
            // URL still destroys the popup but sends no event.
            val popupWebView =
                android.webkit.WebView(context).apply {
                    webViewClient =
                        UrlDetectingWebViewClient { url ->
                            destroy()

                            if (url != null) {
                                reactContext.shopifyWebViewNativeModule
                                    .emitWebViewEventFor(
                                        clientId,
                                        WebViewEvent.createWindowRequested,
                                    ) {
                                        putMap(
                                            "request",
                                            Arguments.createMap().apply {
                                                putString("url", url)
                                            },
                                        )
                                    }
                            }
                        }
                }
            (
                resultMsg?.obj as? android.webkit.WebView.WebViewTransport
            )?.setWebView(popupWebView)
            resultMsg?.sendToTarget()
            return true
        }

        override fun onShowFileChooser(
            webView: android.webkit.WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean {
            // Returning false for missing arguments leaves the chooser unhandled. Otherwise the
            // callback later receives the picked URIs, or null when the module has nothing to
            // pass.
            if (filePathCallback == null || fileChooserParams == null) return false

            reactContext.shopifyWebViewNativeModule.startFileChooser { uris ->
                filePathCallback.onReceiveValue(uris)
            }

            return true
        }

        override fun onJsBeforeUnload(
            view: android.webkit.WebView?,
            url: String?,
            message: String?,
            result: JsResult,
        ): Boolean {
            // Confirms every beforeunload prompt without showing it, so leaving the page is never
            // held up.
            result.confirm()
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            if (request == null) {
                super.onPermissionRequest(request)
                return
            }

            // While another media request is pending, a new one gets no answer here.
            if (isProcessingPermissionRequest) {
                return
            }

            val resources = request.resources
            val requestedAudio = resources.any { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
            val requestedVideo = resources.any { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }

            // Requests for other resources go to the default handling.
            if (!requestedAudio && !requestedVideo) {
                super.onPermissionRequest(request)
                return
            }

            isProcessingPermissionRequest = true
            currentPermissionRequest = request

            val requiredPermissions =
                mutableListOf<String>().apply {
                    if (requestedAudio) add(Manifest.permission.RECORD_AUDIO)
                    if (requestedVideo) add(Manifest.permission.CAMERA)
                }

            val allPermissionsGranted =
                requiredPermissions.all { permission ->
                    ContextCompat.checkSelfPermission(
                        context,
                        permission,
                    ) == PackageManager.PERMISSION_GRANTED
                }

            // When the app already holds RECORD_AUDIO or CAMERA as needed, the request is granted
            // at once and no prompt is sent to the page.
            if (allPermissionsGranted) {
                if (requestedAudio) {
                    configureAudioForWebRTC()
                }
                request.grant(request.resources)
                currentPermissionRequest = null
                isProcessingPermissionRequest = false
                return
            }

            // Deny the request if it isn't resolved within 30 seconds.
            permissionRequestTimeout =
                Runnable {
                    currentPermissionRequest?.deny()
                    currentPermissionRequest = null
                    isProcessingPermissionRequest = false
                    permissionRequestTimeout = null
                    if (requestedAudio) {
                        releaseAudioFocus()
                    }
                }

            // onPermissionRequestResolved or cleanup cancels this timeout. If it fires, it also
            // releases audio focus when audio was requested.
            mainHandler.postDelayed(permissionRequestTimeout!!, 30000)

            // Both resources give cameraAndMicrophone, video alone gives camera, and audio alone
            // gives microphone.
            val permissionType =
                when {
                    requestedAudio && requestedVideo -> "cameraAndMicrophone"
                    requestedVideo -> "camera"
                    else -> "microphone"
                }

            // The resources become a quoted array; for example, two resources give ["a", "b"].
            // Gson then encodes the whole JSON as a JavaScript string, which is posted into the
            // page through window.ReactNativeWebView.postMessage instead of being emitted as a
            // native event.
            val message =
                """
                {
                    "type": "permissionRequested",
                    "clientId": "$clientId",
                    "request": {
                        "type": "$permissionType",
                        "resources": ${request.resources.joinToString("\", \"", "[\"", "\"]")}
                    }
                }
            """.trimIndent()

            postOnMainThread {
                evaluateJavascript(
                    "window.ReactNativeWebView.postMessage(${Gson().toJson(message)});",
                    null,
                )
            }
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?,
        ) {
            if (origin == null || callback == null) {
                super.onGeolocationPermissionsShowPrompt(origin, callback)
                return
            }

            // Check if we already have location permissions.
            val hasFineLocation =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
            val hasCoarseLocation =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED

            // Either fine or coarse location permission is enough; the prompt is then granted at
            // once with retain set to false.
            if (hasFineLocation || hasCoarseLocation) {
                // We have permissions, grant geolocation permission.
                callback.invoke(origin, true, false)
                return
            }

            // Only one geolocation prompt is stored; a newer prompt overwrites the callback and
            // origin.
            geolocationPermissionCallback = callback
            geolocationPermissionOrigin = origin

            geolocationPermissionTimeout =
                Runnable {
                    geolocationPermissionCallback?.invoke(origin, false, false)
                    geolocationPermissionCallback = null
                    geolocationPermissionOrigin = null
                    geolocationPermissionTimeout = null
                }

            // Denies after 30000 ms unless onPermissionRequestResolved or cleanup settles the
            // prompt first.
            mainHandler.postDelayed(geolocationPermissionTimeout!!, 30000)

            val message =
                """
                {
                    "type": "permissionRequested",
                    "clientId": "$clientId",
                    "request": {
                        "type": "geolocation",
                        "origin": "$origin"
                    }
                }
            """.trimIndent()

            // Posted into the page in the same way as the media prompt.
            postOnMainThread {
                evaluateJavascript(
                    "window.ReactNativeWebView.postMessage(${Gson().toJson(message)});",
                    null,
                )
            }
        }
    }
}
