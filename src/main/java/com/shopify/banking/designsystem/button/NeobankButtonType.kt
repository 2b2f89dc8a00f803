package com.shopify.banking.designsystem.button

/** Shape variant of a button. */
public enum class NeobankButtonType {
    /**
     * Ordinals follow declaration order, so reordering changes each constant's ordinal.
     */
    Plain,
    Pill,
}
