/*
 * Exposes ScreenCornerRadius.cornerRadius to React Native as the constant cornerRadius, on a
 * native module named ScreenCornerRadius.
 */
package com.shopify.banking.designsystem.screenCornerRadius.rn

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.shopify.banking.designsystem.screenCornerRadius.ScreenCornerRadius

class ScreenCornerRadiusModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds this module by this exact name.
     */
    override fun getName() = "ScreenCornerRadius"

    override fun getConstants(): Map<String, Any> {
        return hashMapOf("cornerRadius" to ScreenCornerRadius.cornerRadius(reactContext))
    }
}
