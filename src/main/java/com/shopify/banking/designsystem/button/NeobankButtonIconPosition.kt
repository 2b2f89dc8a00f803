package com.shopify.banking.designsystem.button

/** Position of an optional icon relative to the button label. */
public enum class NeobankButtonIconPosition {
    /**
     * Ordinal values follow this order; inserting constants shifts later ordinals.
     */
    Leading,
    Trailing,
}
