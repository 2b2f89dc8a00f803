package com.shopify.banking.designsystem.screen

/**
 * Module-internal; unlike ScreenFade, it holds only the two visible fade styles.
 */
internal enum class ScreenFadeVariant { Blur, Scrim }
