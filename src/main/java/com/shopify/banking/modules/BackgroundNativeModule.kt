package com.shopify.banking.modules

import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BackgroundNativeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    companion object {
        private const val TAG = "BackgroundNativeModule"
    }

    override fun getName() = "BackgroundModule"

    private var isAuthenticating = false
    private var lastPauseTime = 0L
    /**
     * 10 * 60 * 1000 = 600,000 ms, which is ten minutes.
     */
    private val backgroundThresholdMs = 10 * 60 * 1000L

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostPause() {
        lastPauseTime = SystemClock.elapsedRealtime()
    }

    override fun onHostResume() {
        val currentTime = SystemClock.elapsedRealtime()
        // A lastPauseTime of 0 means no pause has been seen yet, so the first resume never
        // recreates. elapsedRealtime keeps counting during device sleep. A sign-in in progress
        // (setAuthenticating) is never interrupted by a recreate.
        if (!isAuthenticating && lastPauseTime > 0 && (currentTime - lastPauseTime) > backgroundThresholdMs) {
            Log.i(TAG, "Restarting the app after 10min in background")
            val activity = reactApplicationContext.currentActivity
            // If no activity is attached, nothing is recreated.
            activity?.recreate()
        }
    }

    override fun onHostDestroy() {
    }

    @ReactMethod
    fun setAuthenticating(authenticating: Boolean) {
        isAuthenticating = authenticating
    }
}
