package com.shopify.banking.screens

import com.shopify.banking.foundation.nativescreen.NativeScreenRegistry
import com.shopify.banking.screens.generated.generatedNativeScreenManifests

/**
 * Registers all the generated native screen manifests.
 */
object NativeScreensRegistrar {
    /**
     * Hands every generated manifest to the registry in one call.
     */
    fun registerAll() {
        NativeScreenRegistry.register(generatedNativeScreenManifests)
    }
}
