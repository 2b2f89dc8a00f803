package com.shopify.banking.designsystem.screen

/**
 * File-private; unlike ScreenFade, it holds only the two visible fade styles.
 */
private enum class ScreenFadeVariant { Blur, Scrim }
