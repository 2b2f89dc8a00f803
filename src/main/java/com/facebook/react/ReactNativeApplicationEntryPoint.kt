package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Loads React Native's native code and the new-architecture entry point, as React Native's Gradle
 * plugin would generate this class into the app.
 */
object ReactNativeApplicationEntryPoint {
    @JvmStatic
    fun loadReactNative(context: Context) {
        SoLoader.init(context, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
    }
}
