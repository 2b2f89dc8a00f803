package com.shopify.banking.designsystem.button

/** Interaction state of a button. */
public enum class NeobankButtonInteractionState {
    /**
     * Reordering these constants changes their ordinals and the entries sequence.
     */
    Normal,
    Pressed,
    Disabled,
}
