/*
 * Keeps a registry of WebView instances keyed by client id and exposes React methods that create,
 * drive and destroy them, running view work inside postOnMainThread blocks. A WebView is either
 * "parked" in an invisible full-screen container on the activity's root view, or attached to a
 * React-rendered target through transport or a WebViewContainer; park sends it back. Activity
 * lifecycle callbacks move parked WebViews into the resumed activity's container, and activity
 * results complete a pending file chooser. Every event goes to JavaScript as one WEB_VIEW_EVENT
 * stream tagged with type and clientId. initialize registers the listeners and invalidate removes
 * them.
 */
package com.shopify.reactnativeshopifywebview

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.common.UIManagerType
import com.shopify.reactnativeshopifywebview.utils.ActivityResumedLifecycleCallback
import com.shopify.reactnativeshopifywebview.utils.asMutableContextWrapper
import com.shopify.reactnativeshopifywebview.utils.getOptionalMap
import com.shopify.reactnativeshopifywebview.utils.postOnMainThread
import com.shopify.reactnativeshopifywebview.utils.removeFromParentIgnoringTransitions
import com.shopify.reactnativeshopifywebview.utils.requireString
import com.shopify.reactnativeshopifywebview.utils.toBase64

/**
 * Finds the parking container on this activity's root view, or creates it on first use; it returns
 * null only when the decor root view is not a ViewGroup. The container is sized to the display in
 * pixels, fully transparent, invisible and not clickable, so parked WebViews are laid out at
 * display size while the user neither sees nor touches them. Later calls find the same view by its
 * id and reuse it.
 */
internal fun Activity.findWebViewParkingContainer(): ViewGroup? {
  val root = window.decorView.rootView as? ViewGroup ?: return null
  var container = root.findViewById<ViewGroup>(R.id.webview_parking_container)

  if (container == null) {
    container = FrameLayout(root.context).apply {
      id = R.id.webview_parking_container
      layoutParams = FrameLayout.LayoutParams(
        resources.displayMetrics.widthPixels,
        resources.displayMetrics.heightPixels,
      )
      alpha = 0f
      visibility = View.INVISIBLE
      isClickable = false
    }
    root.addView(container)
  }
  return container
}

@ReactModule(name = "ShopifyWebViewNativeModule")
class ShopifyWebViewNativeModule internal constructor(
    reactApplicationContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactApplicationContext), ActivityEventListener {
    /**
     * These names are sent as the "type" string of each WEB_VIEW_EVENT through toString, so
     * renaming a constant changes what JavaScript receives.
     */
    enum class WebViewEvent {
        messageReceived,
        shouldLoadUrlRequested,
        shouldLoadUrlTimedOut,
        createWindowRequested,
        downloadRequested,
        historyUpdated,
        loadEnded,
        loadFailed,
        navigationResponse,
        webViewParked,
        permissionRequested,
        renderProcessGone,
    }

    companion object {
        /**
         * The request code that onActivityResult matches to recognise the result of the chooser
         * started by startFileChooser.
         */
        private const val filePickerRequestCode = 324444

        /**
         * Read by every WebView's onDraw and written only through
         * setShouldForceAndroidWebViewToDrawOffScreenInLandscape, so it applies to all WebViews in
         * the process at once.
         */
        var shouldForceWebViewToDrawOffscreenInLandscape: Boolean = false
            private set
    }

    override fun getName(): String = "ShopifyWebViewNativeModule"

    /**
     * The lifecycle callbacks are registered only when the application context is an Application;
     * invalidate removes both registrations in the same form.
     */
    override fun initialize() {
        super.initialize()
        (reactApplicationContext.applicationContext as? Application)
            ?.registerActivityLifecycleCallbacks(
                lifecycleCallbacks,
            )
        reactApplicationContext.addActivityEventListener(this)
    }

    override fun invalidate() {
        super.invalidate()
        (reactApplicationContext.applicationContext as? Application)
            ?.unregisterActivityLifecycleCallbacks(
                lifecycleCallbacks,
            )
        reactApplicationContext.removeActivityEventListener(this)
    }

    override fun onNewIntent(intent: Intent) {}

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
    ) {
        // Only the file chooser's request code is handled. A cancelled pick, a failed pick or a
        // result without data yields null; a success wraps the single data Uri in a one-element
        // array. The callback is cleared afterwards so a later result cannot reach it again.
        if (requestCode == filePickerRequestCode) {
            val uris =
                intent
                    ?.data
                    ?.takeIf { resultCode == Activity.RESULT_OK }
                    ?.let { arrayOf(it) }
            filePickerCallback?.invoke(uris)
            filePickerCallback = null
        }
    }

    /**
     * Each time an activity resumes, every parked WebView (detached, or held in a parking
     * container) moves into that activity's parking container. An activity whose root view is not
     * a ViewGroup is skipped.
     */
    private val lifecycleCallbacks =
        ActivityResumedLifecycleCallback(
            application = (reactApplicationContext.applicationContext as ReactApplication),
            onActivityResumedCallback = { activity ->
                val container = activity.findWebViewParkingContainer() ?: return@ActivityResumedLifecycleCallback
                webViews.values.filter { it.isParked }.forEach { webView ->
                    webView.removeFromParentIgnoringTransitions()
                    container.addView(webView)
                }
            },
        )

    /**
     * Holds at most one pending chooser callback; a new startFileChooser call replaces it.
     */
    private var filePickerCallback: ((Array<Uri>?) -> Unit)? = null
    /**
     * Keyed by the client id chosen in JavaScript; creating a WebView with an id already present
     * overwrites that entry.
     */
    private val webViews: MutableMap<String, WebView> = mutableMapOf()

    @ReactMethod
    fun createWebView(
        id: String,
        applicationUserAgent: String?,
        javaScriptEnabled: Boolean,
        isWebViewInspectable: Boolean,
        redirectHeaderConfiguration: ReadableMap?,
        preferredContentMode: String?,
        pinchZoomEnabled: Boolean,
    ) {
        // The WebView is built on a MutableContextWrapper over the current activity, or over the
        // application context when there is no activity. transport and parkWebView can then swap
        // its base context as it moves between on-screen parents and the parking container.
        postOnMainThread {
            val context = reactApplicationContext.currentActivity ?: reactApplicationContext
            val mutableContext = MutableContextWrapper(context)
            val webView =
                WebView(
                    clientId = id,
                    applicationUserAgent = applicationUserAgent,
                    context = mutableContext,
                    reactContext = reactApplicationContext,
                    redirectHeaderConfiguration = redirectHeaderConfiguration,
                    preferredContentMode = preferredContentMode,
                    pinchZoomEnabled = pinchZoomEnabled,
                )

            webView.settings.javaScriptEnabled = javaScriptEnabled
            webView.settings.setSupportMultipleWindows(true)
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // setWebContentsDebuggingEnabled is a static, process-wide switch, so the
            // isWebViewInspectable value of the most recently created WebView applies to all of
            // them.
            android.webkit.WebView.setWebContentsDebuggingEnabled(isWebViewInspectable)

            webView.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            // Registered before parking because parkWebView ignores WebViews that are not in the
            // registry.
            webViews[id] = webView
            parkWebView(webView)
        }
    }

    @ReactMethod
    fun destroyWebView(id: String) {
        postOnMainThread {
            // Unknown ids are ignored. A failure while detaching is swallowed so cleanup still
            // runs; cleanup settles pending permission and audio state before destroy tears the
            // view down.
            val webView = webViews.remove(id) ?: return@postOnMainThread
            try {
                webView.removeFromParentIgnoringTransitions()
            } catch (_: Exception) {
            }
            webView.cleanup()
            webView.destroy()
        }
    }

    @ReactMethod
    fun destroyAllWebViews() {
        postOnMainThread {
            // Each WebView is detached and destroyed, then the registry is emptied in one step;
            // detach errors are swallowed so one failing view does not stop the rest.
            webViews.values.forEach { webView ->
                try {
                    webView.removeFromParentIgnoringTransitions()
                } catch (_: Exception) {
                }
                webView.destroy()
            }
            webViews.clear()
        }
    }

    @ReactMethod
    fun load(
        id: String,
        request: ReadableMap,
    ) {
        postOnMainThread {
            val url = request.requireString("url")
            @Suppress("UNCHECKED_CAST")
            val headers = request.getOptionalMap("headers")?.toHashMap() as? Map<String, String>
            // When the request has no headers map the single-argument loadUrl is used. Both
            // overloads pass through the WebView subclass's URL checks.
            if (headers == null) {
                getWebView(id)?.loadUrl(url)
            } else {
                getWebView(id)?.loadUrl(url, headers)
            }
        }
    }

    @ReactMethod
    fun loadData(
        id: String,
        htmlData: String,
        mimeType: String?,
        charset: String?,
        promise: Promise,
    ) {
        // Always load html data base64 encoded
        postOnMainThread {
            // The defaults are text/html and utf-8; for example, a null mimeType and a null
            // charset give "text/html; charset=utf-8". The promise resolves once the load call has
            // been issued, not when the page finishes, and it also resolves for an unknown id.
            val mimeTypeString = mimeType ?: "text/html"
            val charsetString = charset ?: "utf-8"
            val data = htmlData.toBase64()
            getWebView(id)?.loadData(
                data,
                "$mimeTypeString; charset=$charsetString",
                "base64",
            )
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun reload(id: String) {
        postOnMainThread {
            getWebView(id)?.reload()
        }
    }

    @ReactMethod
    fun clearHistory(id: String) {
        postOnMainThread {
            // clearHistoryAfterLoading waits for the next history update when a page is still
            // loading.
            getWebView(id)?.clearHistoryAfterLoading()
        }
    }

    @ReactMethod
    fun injectJavaScript(
        id: String,
        javaScript: String,
    ) {
        postOnMainThread {
            // The evaluation result is discarded; evaluateJavaScript returns a value instead.
            getWebView(id)?.evaluateJavascript(javaScript, null)
        }
    }

    @ReactMethod
    fun transport(
        id: String,
        toViewReactTag: Int,
        promise: Promise,
    ) {
        // Allows 10 retries 50 ms apart, so a target view that is not mounted yet has about half a
        // second to appear.
        transportWithRetry(id, toViewReactTag, promise, 10, 50)
    }

    private fun transportWithRetry(
        id: String,
        toViewReactTag: Int,
        promise: Promise,
        attemptsRemaining: Int,
        delayMs: Long,
    ) {
        // Prefers the Fabric UI manager and falls back to the legacy UIManagerModule; when neither
        // exists, error throws from this call before anything is posted.
        val fabricUIManager = UIManagerHelper.getUIManager(reactApplicationContext, UIManagerType.FABRIC)
        val resolvedUIManager =
            fabricUIManager
                ?: reactApplicationContext.getNativeModule(UIManagerModule::class.java)
                ?: error("Couldn't access UIManagerModule, is React Native initialized?")

        postOnMainThread {
            try {
                val webView =
                    getWebView(id) ?: run {
                        promise.reject("get_webview_failed", "Couldn't find WebView with id: $id")
                        return@postOnMainThread
                    }

                var targetParent: ViewGroup? = null
                try {
                    // The resolved view is used when it is a ViewGroup, otherwise its parent; an
                    // error while resolving counts as a missing view.
                    val targetView = resolvedUIManager.resolveView(toViewReactTag)
                    targetParent = (targetView as? ViewGroup) ?: (targetView?.parent as? ViewGroup)
                } catch (_: Exception) {}
                // Each retry runs transportWithRetry again from the start with one attempt fewer,
                // and the promise rejects only when the view is still missing at 0 attempts. With
                // 10 attempts, for example, the view is resolved up to 11 times.
                if (targetParent == null && attemptsRemaining > 0) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        transportWithRetry(id, toViewReactTag, promise, attemptsRemaining - 1, delayMs)
                    }, delayMs)
                    return@postOnMainThread
                }

                val parent =
                    targetParent ?: run {
                        promise.reject("get_transportview_failed", "Couldn't find or cast target view to ViewGroup")
                        return@postOnMainThread
                    }
                // Points the wrapper's base context at the current activity while the WebView is
                // on screen; parkWebView sets it back to the application context.
                webView.context.asMutableContextWrapper()?.baseContext = reactApplicationContext.currentActivity
                webView.removeFromParentIgnoringTransitions()
                // Inserted at index 0, so it draws beneath the target's other children.
                parent.addView(webView, 0)
                webView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // When the parent already has a size, the WebView is measured and laid out at once
                // so it fills the parent; a parent of zero size is left to the normal layout pass.
                if (parent.width > 0 && parent.height > 0) {
                    webView.measure(
                        View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.EXACTLY),
                    )
                    webView.layout(0, 0, parent.width, parent.height)
                }
                webView.requestFocus()
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("transport_failed", "Error during transport: ${e.message}", e)
            }
        }
    }

    @ReactMethod
    fun evaluateJavaScript(
        id: String,
        javaScript: String,
        promise: Promise,
    ) {
        postOnMainThread {
            // The promise is resolved from the evaluation callback with the result as
            // evaluateJavascript delivers it, a JSON-encoded string.
            getWebView(id)?.evaluateJavascript(javaScript) { result ->
                promise.resolve(result)
            }
        }
    }

    @ReactMethod
    fun print(
        id: String,
        promise: Promise,
    ) {
        postOnMainThread {
            val webView = getWebView(id)
            if (webView == null) {
                promise.resolve(null)
            } else {
                // The promise resolves once the print dialog is dismissed, or at once when the id is unknown.
                webView.print(onPrintDialogDismissed = { promise.resolve(null) })
            }
        }
    }

    @ReactMethod
    fun setUserAgent(
        id: String,
        userAgent: String?,
    ) {
        postOnMainThread {
            getWebView(id)?.setUserAgent(userAgent)
        }
    }

    @ReactMethod
    fun setBounces(
        id: String,
        enabled: Boolean,
    ) {
        // Not supported on Android
    }

    @ReactMethod
    fun setInputAccessoryViewVisible(
        id: String,
        visible: Boolean,
    ) {
        // Not supported on Android
    }

    @ReactMethod
    fun park(id: String) {
        postOnMainThread {
            // If the parent is a WebViewContainer still attached to a window, the container is
            // only flagged; on detach it parks the WebView itself and emits webViewParked. A
            // detached container is emptied and the WebView is parked now, and any other ViewGroup
            // parent simply drops the view before parking. A WebView with no parent is left as it
            // is.
            val webView = getWebView(id) ?: return@postOnMainThread
            val container = webView.parent
            when {
                container is WebViewContainer -> {
                    if (container.isAttachedToWindow) {
                        // Still attached: let the container clean up once it detaches from the window.
                        container.cleanUpOnDetachFromWindow = true
                    } else {
                        container.removeAllViews()
                        parkWebView(webView)
                    }
                }
                webView.parent as? ViewGroup != null -> {
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    parkWebView(webView)
                }
            }
        }
    }

    @ReactMethod
    fun setWebViewProxy(
        host: String,
        port: Double,
    ) {
        // no-op
    }

    @ReactMethod
    fun setInjectedJavaScriptOnPageLoad(
        id: String,
        javaScript: String?,
    ) {
        postOnMainThread {
            getWebView(id)?.injectedJavaScriptOnLoad = javaScript
        }
    }

    @ReactMethod
    fun setHasCustomShouldLoadRequestCallback(
        id: String,
        hasCustomCallback: Boolean,
    ) {
        postOnMainThread {
            getWebView(id)?.hasCustomShouldLoadRequestCallback = hasCustomCallback
        }
    }

    @ReactMethod
    fun onShouldLoadRequestResolved(
        clientId: String,
        requestId: String,
        shouldLoadRequest: Boolean,
    ) {
        // Runs on the calling thread, without postOnMainThread. It completes the future that
        // WebView.shouldOverrideUrlLoading waits on for up to 250 ms, and the registry lookup
        // reads the map directly.
        getWebView(clientId)?.onShouldLoadRequestResolved(requestId = requestId, result = shouldLoadRequest)
    }

    @ReactMethod
    fun onPermissionRequestResolved(
        clientId: String,
        granted: Boolean,
    ) {
        postOnMainThread {
            getWebView(clientId)?.onPermissionRequestResolved(granted)
        }
    }

    @ReactMethod
    fun addMessageHandler(
        id: String,
        name: String,
    ) {
        postOnMainThread {
            // Each handler carries its name, so page messages arrive as messageReceived events
            // with handlerName and message. A newly added JavaScript interface becomes visible to
            // the page only after its next load.
            val messageBridgeInterface =
                MessageBridgeJavaScriptInterface(
                    onMessage = { message ->
                        emitWebViewEventFor(id, WebViewEvent.messageReceived) {
                            putString("handlerName", name)
                            putString("message", message)
                        }
                    },
                )
            getWebView(id)?.addJavascriptInterface(messageBridgeInterface, name)
        }
    }

    @ReactMethod
    fun removeMessageHandler(
        id: String,
        name: String,
    ) {
        postOnMainThread {
            getWebView(id)?.also {
                // Deleting the page global first hides the object from the page that is already
                // loaded; the native interface is removed after that.
                it.evaluateJavascript("delete window.$name;", null)
                it.removeJavascriptInterface(name)
            }
        }
    }

    @ReactMethod
    fun goBack(
        id: String,
        goBackCount: Int,
    ) {
        // Go back natively when possible, otherwise go back through window.history in JavaScript.
        postOnMainThread {
            // For example, a goBackCount of 2 calls goBackOrForward(-2) when any native back entry
            // exists; otherwise it runs window.history.go(-2).
            if (getWebView(id)?.canGoBack() == true) {
                getWebView(id)?.goBackOrForward(-goBackCount)
            } else {
                getWebView(id)?.evaluateJavascript("window.history.go(-$goBackCount);", null)
            }
        }
    }

    @ReactMethod
    fun setShouldForceAndroidWebViewToDrawOffScreenInLandscape(shouldForceWebViewToDrawOffscreenInLandscape: Boolean) {
        // Writes the process-wide flag that every WebView's onDraw reads.
        ShopifyWebViewNativeModule.shouldForceWebViewToDrawOffscreenInLandscape = shouldForceWebViewToDrawOffscreenInLandscape
    }

    @ReactMethod
    fun setThirdPartyCookies(
        id: String,
        enable: Boolean,
    ) {
        postOnMainThread {
            getWebView(id)?.setThirdPartyCookies(enable)
        }
    }

    @ReactMethod
    fun disableKeyboardObservers(id: String) {
        postOnMainThread {
            getWebView(id)?.disableKeyboardObservers()
        }
    }

    @ReactMethod
    fun setBackgroundTransparent(
        id: String,
        transparent: Boolean,
    ) {
        postOnMainThread {
            getWebView(id)?.setBackgroundTransparent(transparent)
        }
    }

    @ReactMethod
    fun setOpacity(
        id: String,
        opacity: Double,
    ) {
        postOnMainThread {
            getWebView(id)?.apply {
                alpha = opacity.toFloat()
            }
        }
    }

    @ReactMethod
    fun requestFocusAndShowKeyboard(id: String) {
        postOnMainThread {
            getWebView(id)?.also { webView ->
                webView.requestFocus()
                // Focus is requested even with no activity; the soft keyboard is shown with
                // SHOW_FORCED only when an activity is current.
                val activity = reactApplicationContext.currentActivity ?: return@also
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(webView, InputMethodManager.SHOW_FORCED)
            }
        }
    }

    /**
     * Returns null for unknown or destroyed ids, which turns most React methods into silent
     * no-ops.
     */
    fun getWebView(id: String): WebView? = webViews[id]

    /**
     * Only WebViews in the registry are parked. The base context goes back to the application
     * context and the view joins the current activity's parking container. With no current
     * activity the view stays detached; isParked still counts it, so the next resumed activity
     * picks it up. Any exception removes the WebView from the registry, cleans it up and destroys
     * it, after which its id is unknown.
     */
    fun parkWebView(webView: WebView) {
        if (webViews.contains(webView.clientId)) {
            try {
                webView.removeFromParentIgnoringTransitions()
                webView.context.asMutableContextWrapper()?.baseContext = reactApplicationContext
                reactApplicationContext.currentActivity?.findWebViewParkingContainer()?.addView(webView)
            } catch (_: Exception) {
                webViews.remove(webView.clientId)
                webView.cleanup()
                webView.destroy()
            }
        }
    }

    /**
     * Puts type and clientId into a fresh map, lets eventBuilder add its fields, and emits the
     * result under the single WEB_VIEW_EVENT name. Exceptions thrown while emitting are swallowed.
     */
    fun emitWebViewEventFor(
        clientId: String,
        type: WebViewEvent,
        eventBuilder: WritableMap.() -> Unit = {},
    ) {
        val event =
            Arguments.createMap().apply {
                putString("type", type.toString())
                putString("clientId", clientId)
            }
        eventBuilder(event)

        try {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("WEB_VIEW_EVENT", event)
        } catch (_: Exception) {
        }
    }

    /**
     * Opens a content picker for any MIME type. If no app can handle the intent, the callback
     * receives null at once; otherwise the callback is stored until onActivityResult sees the
     * matching request code.
     */
    fun startFileChooser(onFilesPicked: (uris: Array<Uri>?) -> Unit) {
        val intent =
            Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }

        val resolver = intent.resolveActivity(reactApplicationContext.packageManager)
        if (resolver == null) {
            onFilesPicked(null)
            return
        }

        filePickerCallback = onFilesPicked
        reactApplicationContext.currentActivity?.startActivityForResult(intent, filePickerRequestCode)
    }
}
