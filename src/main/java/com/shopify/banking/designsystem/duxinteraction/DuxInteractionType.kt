package com.shopify.banking.designsystem.duxinteraction

// Interaction kind keys reported with interactions
enum class DuxInteractionType(val key: String) {
    /**
     * The key strings are separate from constant names.
     */
    PRESS("Press"),
    DISMISS("Dismiss"),
}
