package com.shopify.banking.designsystem.iconButton

/** Describes the interaction state of an icon button. */
enum class NeobankIconButtonInteractionState {
  /** The button is in its resting state. */
  Normal,

  /** The button is currently pressed. */
  Pressed,

  /** The button is disabled and cannot be interacted with. */
  Disabled,
}
