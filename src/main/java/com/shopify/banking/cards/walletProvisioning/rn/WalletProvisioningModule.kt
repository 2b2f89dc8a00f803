/*
 * Exposes a React Native method that starts Stripe push provisioning for a card from the current
 * activity and settles a JavaScript promise from the activity result. On success, if a card token
 * map is given, the same pending promise is carried into a TapAndPay tokenize call reached through
 * reflection. Each result handler unregisters itself, takes the promise out of the shared field
 * and waits until the activity window has focus again before resolving or rejecting. The shared
 * state (one pending promise, two result listeners and one focus listener) is per module: a new
 * present call cancels the previous flow, and host destruction rejects whatever is still pending.
 */
package com.shopify.banking.cards.walletProvisioning.rn

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.stripe.android.pushProvisioning.PushProvisioningActivityStarter

// Google Wallet push provisioning through the Stripe SDK, optionally followed
// by a TapAndPay tokenization that is reached via reflection.
class WalletProvisioningModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    companion object {
        /**
         * Passed to tokenize and matched in its result listener; results with any other request
         * code are ignored there.
         */
        private const val TOKENIZE_REQUEST_CODE = 90909
    }

    /**
     * The promise of the flow in progress, held from present until a result handler takes it;
     * volatile so writes from the bridge call are seen by the activity and view callbacks.
     */
    @Volatile
    private var pendingPromise: Promise? = null

    // The promise that is waiting for the window to regain focus before it
    // is settled; cleared once `block` runs.
    @Volatile
    internal var pendingWindowFocusPromise: Promise? = null

    // Runs `block` once the activity's window has focus again:
    //  - already focused when checked: run block immediately,
    //  - not focused: register a focus listener (with no timeout) and run
    //    block when focus comes back.
    private fun runAfterWindowFocusRestored(activity: Activity, promise: Promise?, block: () -> Unit) {
        // Stored before posting so onHostDestroy can still reject it if the host goes away during
        // the wait.
        pendingWindowFocusPromise = promise
        val decorView = activity.window.decorView
        // Posting queues the check on the UI thread after its current work, instead of checking at
        // once inside the result callback.
        decorView.post {
            if (decorView.hasWindowFocus()) {
                pendingWindowFocusPromise = null
                block()
                return@post
            }

            val listener = object : ViewTreeObserver.OnWindowFocusChangeListener {
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    // Focus-loss events are ignored, and the listener stays registered until focus
                    // is gained.
                    if (!hasFocus) {
                        return
                    }

                    // Removed before block runs, so block runs once even if focus toggles again
                    // later.
                    decorView.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                    pendingFocusListener = null
                    pendingFocusDecorView = null
                    pendingWindowFocusPromise = null
                    block()
                }
            }
            pendingFocusListener = listener
            pendingFocusDecorView = decorView
            decorView.viewTreeObserver.addOnWindowFocusChangeListener(listener)
        }
    }

    // Held so onHostDestroy can detach the focus listener from the view it
    // was registered on.
    private var pendingFocusListener: ViewTreeObserver.OnWindowFocusChangeListener? = null
    private var pendingFocusDecorView: View? = null

    /**
     * Each is set while its activity result is awaited, and cleared by its own handler, by
     * removeResultListeners or by a failed start.
     */
    private var provisioningListener: BaseActivityEventListener? = null
    private var tokenizeListener: BaseActivityEventListener? = null

    /**
     * Registering here lets onHostDestroy run; the resume and pause callbacks do nothing.
     */
    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {}
    override fun onHostPause() {}

    override fun getName(): String = "WalletProvisioningModule"

    /**
     * First detaches the focus listener and the result listeners so none of them fires after
     * destruction, then rejects both promises with "cancelled".
     */
    override fun onHostDestroy() {
        pendingFocusListener?.let { listener ->
            pendingFocusDecorView?.viewTreeObserver?.removeOnWindowFocusChangeListener(listener)
        }
        pendingFocusListener = null
        pendingFocusDecorView = null

        removeResultListeners()

        // A promise waiting for focus has already been moved out of pendingPromise, so the two
        // fields are rejected separately.
        pendingWindowFocusPromise?.reject("cancelled", "Host destroyed")
        pendingWindowFocusPromise = null

        pendingPromise?.reject("cancelled", "Host destroyed")
        pendingPromise = null
    }

    /** Detaches the provisioning and tokenize result listeners, if any. */
    private fun removeResultListeners() {
        provisioningListener?.let { reactContext.removeActivityEventListener(it) }
        provisioningListener = null

        tokenizeListener?.let { reactContext.removeActivityEventListener(it) }
        tokenizeListener = null
    }

    @ReactMethod
    fun present(
        ephemeralKeyJson: String,
        cardDetails: ReadableMap,
        testEnv: Boolean,
        androidCardToken: ReadableMap?,
        promise: Promise,
    ) {
        // The activity is needed to start provisioning and, later, to reach the window whose focus
        // is awaited.
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("no_activity", "No current activity")
            return
        }

        // A flow still pending is cancelled: its promise is settled and its listeners released.
        pendingPromise?.reject("cancelled", "Superseded by a new request")
        // Dropping the old listeners keeps a late result from the earlier flow from settling the
        // new promise.
        removeResultListeners()

        pendingPromise = promise

        // Falls back to a fixed label when the map has no description; the same string is reused
        // for tokenization.
        val cardDescription = cardDetails.getString("description") ?: "Shopify Balance Card"

        val callback = object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                // 8000 is the request code of the push provisioning activity,
                // 500 its error result code.
                if (requestCode != PushProvisioningActivityStarter.REQUEST_CODE) return
                // Unregistered before handling, so a repeated result cannot run these branches
                // again.
                reactContext.removeActivityEventListener(this)
                provisioningListener = null

                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // With a token map, pendingPromise is left in place for tokenize to
                        // settle, and the return skips the resolve below.
                        androidCardToken?.let {
                            tokenize(activity, it, cardDescription)
                            return
                        }

                        // Moving the promise into a local and clearing the field puts it out of
                        // reach of present's cancellation; the focus wait keeps its own reference
                        // for onHostDestroy.
                        val promise = pendingPromise
                        pendingPromise = null
                        runAfterWindowFocusRestored(activity, promise) { promise?.resolve(null) }
                    }
                    500 -> {
                        // Code and message come from the result intent when there is one; without
                        // an intent, the rejection uses "failed" and "Provisioning failed".
                        val error = data?.let { PushProvisioningActivityStarter.Error.fromIntent(it) }
                        val promise = pendingPromise
                        pendingPromise = null
                        runAfterWindowFocusRestored(activity, promise) {
                            promise?.reject(error?.code?.toString() ?: "failed", error?.message ?: "Provisioning failed")
                        }
                    }
                    else -> {
                        // Any other result code, including RESULT_CANCELED, is reported as a user
                        // cancellation.
                        val promise = pendingPromise
                        pendingPromise = null
                        runAfterWindowFocusRestored(activity, promise) { promise?.reject("cancelled", "User cancelled") }
                    }
                }
            }
        }
        // Registered before the activity starts so its result cannot be missed.
        provisioningListener = callback
        reactContext.addActivityEventListener(callback)

        try {
            PushProvisioningActivityStarter(
                activity,
                PushProvisioningActivityStarter.Args(
                    cardDescription,
                    EphemeralKeyProvider(ephemeralKeyJson),
                    testEnv
                )
            ).startForResult()
        } catch (e: Exception) {
            // If the activity cannot start, no result will arrive, so the listener is removed and
            // the promise is rejected with the exception message.
            reactContext.removeActivityEventListener(callback)
            provisioningListener = null
            pendingPromise?.reject("failed", e.message ?: "Failed to start provisioning")
            pendingPromise = null
        }
    }

    private fun tokenize(activity: Activity, token: ReadableMap, cardDescription: String) {
        // A missing id rejects at once, before any listener is registered.
        val tokenId = token.getString("id")
        if (tokenId == null) {
            pendingPromise?.reject("failed", "Token missing id field")
            pendingPromise = null
            return
        }
        val serviceProvider = token.getInt("serviceProvider")
        val network = token.getInt("network")

        val callback = object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                // Matches the request code handed to tokenize below.
                if (requestCode != TOKENIZE_REQUEST_CODE) return
                reactContext.removeActivityEventListener(this)
                tokenizeListener = null

                // Taken out of the field before the focus wait, as in the provisioning handler.
                val promise = pendingPromise
                pendingPromise = null
                runAfterWindowFocusRestored(activity, promise) {
                    // Settle the promise only once this activity has focus
                    // again.
                    when (resultCode) {
                        Activity.RESULT_OK -> promise?.resolve(null)
                        Activity.RESULT_CANCELED -> promise?.reject("cancelled", "User cancelled")
                        else -> promise?.reject("failed", "Identity verification failed")
                    }
                }
            }
        }
        tokenizeListener = callback
        reactContext.addActivityEventListener(callback)

        try {
            // Looked up at run time; if the class is not present, ClassNotFoundException lands in
            // the catch below and the promise is rejected.
            val tapAndPay = Class.forName("com.google.android.gms.tapandpay.TapAndPay")
            // getClient is looked up as a static method, hence the null receiver in invoke.
            val getClient = tapAndPay.getMethod("getClient", Activity::class.java)
            val tapAndPayClient = getClient.invoke(null, activity)

            // Looked up on the client's runtime class with exact parameter types, where
            // Int::class.java is the primitive int type; a null client throws here and is caught
            // below.
            val tokenize = tapAndPayClient!!.javaClass.getMethod(
                "tokenize",
                Activity::class.java,
                String::class.java,
                Int::class.java,
                String::class.java,
                Int::class.java,
                Int::class.java
            )
            // Arguments follow the lookup order: activity, token id, service provider,
            // description, network and request code.
            tokenize.invoke(
                tapAndPayClient, activity, tokenId, serviceProvider,
                cardDescription, network, TOKENIZE_REQUEST_CODE
            )
        } catch (e: Exception) {
            // After a failed start nothing will report back, so the cleanup mirrors the start
            // failure in present.
            reactContext.removeActivityEventListener(callback)
            tokenizeListener = null
            pendingPromise?.reject("failed", "Failed to start tokenization: ${e.message}")
            pendingPromise = null
        }
    }
}
