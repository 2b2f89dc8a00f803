package com.shopify.banking.designsystem.iconButton

/**
 * The emphasis of an icon button, determining visual prominence.
 */
enum class NeobankIconButtonEmphasis {
  /**
   * Filled background using the highlight surface color (critical surface for critical tone).
   * While in the [NeobankIconButtonInteractionState.Normal] state, the button pulses.
   */
  Primary,

  /**
   * Elevated strong surface fill with a subtle border.
   */
  Secondary,

  /**
   * Sunken surface fill with no border.
   */
  Tertiary,

  /**
   * No surface fill and no border while not pressed.
   */
  Ghost,
}
