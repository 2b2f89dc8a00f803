package com.shopify.banking

import android.util.Log
import com.oblador.keychain.KeychainModule

/**
 * Object to handle keychain module configuration.
 */
object KeychainConfig {
    /**
     * Disables the cache/cipher downgrade feature in the keychain module.
     */
    @JvmStatic
    fun disableCacheAndCipherDowngrade() {
        // Runs from MainApplication's companion init, so the flag is set before that application's
        // onCreate.
        KeychainModule.setEnableShopifyCacheAndCipherDowngrade(false)
        Log.i("KeychainConfig", "Successfully disabled keychain cache/cipher downgrade")
    }
}
