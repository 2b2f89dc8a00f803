package com.shopify.banking.domains.documentCapture

internal class DocumentCaptureCameraSessionRecovery {
    private var hasConfigurationRetry = true

    /**
     * Restores the single retry allowed after a configuration error.
     */
    fun reset() {
        hasConfigurationRetry = true
    }

    /** Reserves the one permitted retry after a camera configuration error. */
    fun consumeConfigurationRetry(): Boolean {
        // Returns true once after construction or reset, then false until reset is called again.
        val canRetry = hasConfigurationRetry
        hasConfigurationRetry = false
        return canRetry
    }
}
