package com.shopify.reactnative.shopify_identity

import android.view.View
import com.facebook.react.uimanager.ThemedReactContext

/**
 * The view that ShopifyIdentityManager exposes to JavaScript; its colour comes from the `color` prop.
 */
class ShopifyIdentityView(context: ThemedReactContext) : View(context) {
    fun setColor(color: Int) {
        setBackgroundColor(color)
    }
}
