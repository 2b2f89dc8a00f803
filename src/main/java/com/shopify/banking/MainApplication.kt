/*
 * Entry point that sets up React Native and error reporting. The companion init disables the
 * keychain cache/cipher downgrade when the class is first loaded, before onCreate runs. onCreate
 * then starts Bugsnag, loads React Native and registers native screens, in that order. reactHost
 * is built lazily from reactNativeHost, whose package list is the autolinked packages plus
 * BalanceReactPackage.
 */
package com.shopify.banking

import android.app.Application
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bugsnag.android.EndpointConfiguration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.getkeepsafe.relinker.ReLinker
import com.shopify.banking.screens.NativeScreensRegistrar
import com.shopify.reactnative.app_context_info.AppContext

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = buildPackageList()

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the JS bundle is loaded from the app instead of a
        // development server.
        override fun getUseDeveloperSupport(): Boolean = false
    }

    override val reactHost: ReactHost by lazy {
        DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)
    }

    override fun onCreate() {
        super.onCreate()
        startBugsnag()
        ReactNativeApplicationEntryPoint.loadReactNative(this)
        NativeScreensRegistrar.registerAll()
    }

    internal fun buildPackageList(): List<ReactPackage> {
        val list = PackageList(this).packages.toMutableList()
        list.add(BalanceReactPackage())
        return list
    }

    private fun startBugsnag() {
        // The native libraries are loaded through ReLinker before Bugsnag.start, so its NDK and
        // ANR plugins can find them.
        ReLinker.loadLibrary(this, "bugsnag-ndk")
        ReLinker.loadLibrary(this, "bugsnag-plugin-android-anr")
        val bugsnagConfig = Configuration.load(this)
        val appContext = AppContext(this)
        // Reports are tagged with the build identifier as the app version and the build flavour as
        // the release stage.
        bugsnagConfig.appVersion = appContext.buildIdentifier
        bugsnagConfig.releaseStage = appContext.buildFlavour
        bugsnagConfig.endpoints = EndpointConfiguration(
            "https://error-analytics.example",
            "https://error-analytics-sessions.example"
        )

        Bugsnag.start(this, bugsnagConfig)
    }

    companion object {
        init {
            KeychainConfig.disableCacheAndCipherDowngrade()
        }
    }
}
