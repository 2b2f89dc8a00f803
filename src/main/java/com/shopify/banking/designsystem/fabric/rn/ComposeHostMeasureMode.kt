package com.shopify.banking.designsystem.fabric.rn

/**
 * Sizing strategy for [ComposeHostView].
 */
enum class ComposeHostMeasureMode {
  /**
   * Content's natural width, capped at the parent's inner width.
   */
  Hug,
  /**
   * Width comes from the measure spec; height from content.
   */
  FillWidth,
}
