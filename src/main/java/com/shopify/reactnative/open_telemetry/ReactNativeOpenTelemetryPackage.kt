/*
 * Registers one native module, ReactNativeOpenTelemetryModule, with React Native and no view
 * managers; PackageList builds this package alongside the other autolinked ones.
 */
package com.shopify.reactnative.open_telemetry

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativeOpenTelemetryPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ReactNativeOpenTelemetryModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
