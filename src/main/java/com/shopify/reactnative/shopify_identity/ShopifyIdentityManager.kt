/*
 * Exposes ShopifyIdentityView to React Native as a simple native view. React calls
 * createViewInstance for each mounted component, then applies the "color" prop to that view
 * through setColor.
 */
package com.shopify.reactnative.shopify_identity

import android.graphics.Color
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

@ReactModule(name = ShopifyIdentityManager.REACT_CLASS)
class ShopifyIdentityManager : SimpleViewManager<ShopifyIdentityView>() {

    companion object {
        /**
         * This string must match between the annotation and getName, because JavaScript finds the
         * view by it.
         */
        const val REACT_CLASS = "RNMLShopifyIdentityView"
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun createViewInstance(reactContext: ThemedReactContext): ShopifyIdentityView {
        return ShopifyIdentityView(reactContext)
    }

    /**
     * When the prop is unset or cleared, React Native passes Color.RED to the view.
     */
    @ReactProp(name = "color", customType = "Color", defaultInt = Color.RED)
    fun setColor(view: ShopifyIdentityView, color: Int) {
        view.setColor(color)
    }
}
