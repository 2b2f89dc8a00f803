package com.shopify.banking.designsystem.button

/** Three sizing tiers for a button. */
public enum class NeobankButtonSize {
    /**
     * Declaration order fixes ordinals, so adding tiers between shifts later ones.
     */
    Large,
    Regular,
    Small,
}
