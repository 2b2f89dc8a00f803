/*
 * Registers this library's native pieces with React Native: one ShopifyIdentityModule and one
 * ShopifyIdentityManager view manager, each built fresh from the given context whenever React
 * asks.
 */
package com.shopify.reactnative.shopify_identity

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativeShopifyIdentityPackage : ReactPackage {
    /**
     * Adds no lookup of its own and defers to the ReactPackage default.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return super.getModule(name, reactContext)
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf<NativeModule>(ShopifyIdentityModule(reactContext))
    }

    /**
     * The list holds the single manager that backs the RNMLShopifyIdentityView component.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf<ViewManager<*, *>>(
            ShopifyIdentityManager()
        )
    }
}
