package com.shopify.banking.designsystem.button

/** Visual emphasis variants of a button. */
public enum class NeobankButtonEmphasis {
    /**
     * Declaration order sets ordinal and entries order, so reordering changes both.
     */
    High,
    Medium,
    Tertiary,
    Low,
}
