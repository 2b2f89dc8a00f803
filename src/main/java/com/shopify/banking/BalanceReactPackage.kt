/*
 * Registers the app's own native modules and view managers with React Native. MainApplication adds
 * one instance to the autolinked package list, and React Native calls createViewManagers and
 * createNativeModules with the application context to build them. Each call returns new instances.
 * getModule adds nothing and defers to the ReactPackage default.
 */
package com.shopify.banking

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.shopify.banking.cards.walletProvisioning.rn.WalletProvisioningModule
import com.shopify.banking.designsystem.button.rn.NeobankButtonViewManager
import com.shopify.banking.designsystem.icons.rn.NeobankIconViewManager
import com.shopify.banking.designsystem.screenCornerRadius.rn.ScreenCornerRadiusModule
import com.shopify.banking.designsystem.visiblewindowframe.rn.VisibleWindowFrameModule
import com.shopify.banking.foundation.nativescreen.rn.NativeScreenContainerViewManager
import com.shopify.banking.modules.BackgroundNativeModule
import com.shopify.banking.modules.KeyboardHeightChangeModule
import com.shopify.banking.modules.NativeAnalyticsBridgeModule
import com.shopify.banking.modules.NativeBridgeModule
import com.shopify.banking.modules.SaveFileNativeModule
import com.shopify.banking.screens.timeline.cashflowTimelineChart.rn.CashflowTimelineChartManager
import com.shopify.banking.screens.wallet.accountBalanceChart.rn.AccountBalanceChartManager

internal class BalanceReactPackage : ReactPackage {
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext,
    ): NativeModule? {
        return super.getModule(name, reactContext)
    }

    /**
     * A native component used from JS is found by name only if its manager is in this list.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        val list = mutableListOf<ViewManager<*, *>>()
        list.add(AccountBalanceChartManager())
        list.add(CashflowTimelineChartManager())
        list.add(NativeScreenContainerViewManager())
        list.add(NeobankButtonViewManager())
        list.add(NeobankIconViewManager())
        return list
    }

    /**
     * Modules are built with the ReactApplicationContext that React Native passes in; a module
     * left out of this list cannot be looked up from JS.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val list = mutableListOf<NativeModule>()
        list.add(BackgroundNativeModule(reactContext))
        list.add(SaveFileNativeModule(reactContext))
        list.add(KeyboardHeightChangeModule(reactContext))
        list.add(WalletProvisioningModule(reactContext))
        list.add(VisibleWindowFrameModule(reactContext))
        list.add(ScreenCornerRadiusModule(reactContext))
        list.add(NativeAnalyticsBridgeModule(reactContext))
        list.add(NativeBridgeModule(reactContext))
        return list
    }
}
