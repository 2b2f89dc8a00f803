/*
 * Tracks whether the system font-weight adjustment makes text bold, and reports it to JavaScript.
 * initialize registers a configuration-change receiver and reads the current weight. Each later
 * configuration broadcast reads the weight again. Only when the weight differs from the last value
 * does it recompute the cached flag and emit "boldTextChanged" on the main thread.
 * getIsBoldTextEnabled resolves the cached flag and does not re-read the configuration.
 */
package com.shopify.reactnativepolaris.accessibilityInfo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_CONFIGURATION_CHANGED
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

class AccessibilityInfoNativeModule(reactApplicationContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactApplicationContext) {

  private var isBoldTextEnabled = false
  /**
   * The last font weight adjustment read. Because it starts at 0, the first read emits an event
   * only when the adjustment is nonzero.
   */
  private var currentFontWeight = 0

  private val configurationChangedReceiver: BroadcastReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          if (intent.action == ACTION_CONFIGURATION_CHANGED) {
            updateIsBoldTextEnabled()
          }
        }
      }

  private val eventEmitter: RCTDeviceEventEmitter by lazy {
    reactApplicationContext.getJSModule(RCTDeviceEventEmitter::class.java)
  }

  override fun initialize() {
    super.initialize()

    reactApplicationContext.apply {
      val intentFilter = IntentFilter(ACTION_CONFIGURATION_CHANGED)
      registerReceiver(configurationChangedReceiver, intentFilter)

      // The initial read makes the cached flag match the current settings before any configuration
      // broadcast arrives.
      updateIsBoldTextEnabled()
    }
  }

  override fun invalidate() {
    // Removes the receiver that initialize registered, so initialize must have run first.
    reactApplicationContext.unregisterReceiver(configurationChangedReceiver)
    super.invalidate()
  }

  override fun getName(): String = "AccessibilityInfoNativeModule"

  @ReactMethod
  fun getIsBoldTextEnabled(promise: Promise) {
    promise.resolve(isBoldTextEnabled)
  }

  private fun getCurrentFontWeight(): Int {
    val context = reactApplicationContext
    val configuration = context.resources.configuration

    // fontWeightAdjustment exists only from API 31 (S). Older versions report 0, so the flag stays
    // false there.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      configuration.fontWeightAdjustment
    } else {
      0
    }
  }

  private fun updateIsBoldTextEnabled() {
    val oldFontWeight = currentFontWeight
    val newFontWeight = getCurrentFontWeight()
    currentFontWeight = newFontWeight

    // Only a change in the number triggers an event. For example, a move from 0 to 300 sets the
    // flag true and emits once, while repeated broadcasts at 300 emit nothing.
    if (oldFontWeight != newFontWeight) {
      isBoldTextEnabled = newFontWeight > 0

      val params = Arguments.createMap()
      params.putBoolean("isBoldTextEnabled", isBoldTextEnabled)
      sendEvent(reactApplicationContext, "boldTextChanged", params)
    }
  }

  private fun sendEvent(
      reactContext: ReactApplicationContext,
      eventName: String,
      params: WritableMap?
  ) {
    // The emit is posted to the main looper, so it runs after the current call returns.
    Handler(Looper.getMainLooper()).post { eventEmitter.emit(eventName, params) }
  }

  /**
   * These stubs exist for the NativeEventEmitter calls from JavaScript; emitting does not depend
   * on them.
   */
  @ReactMethod fun addListener(eventName: String) {}

  @ReactMethod fun removeListeners(count: Int) {}
}
