/*
 * Exposes the device's long-press timeout in milliseconds to JavaScript through a
 * promise-returning React Native bridge method.
 */
package com.shopify.reactnativepolaris.longPressTimeout

import android.view.ViewConfiguration
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LongPressTimeoutNativeModule(reactApplicationContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactApplicationContext) {

    override fun getName(): String {
        return "LongPressTimeoutNativeModule"
    }

    @ReactMethod
    fun getDeviceLongPressTimeout(promise: Promise) {
        // Resolves with the system-wide value from ViewConfiguration; this method only ever
        // resolves the promise.
        promise.resolve(ViewConfiguration.getLongPressTimeout())
    }
}
