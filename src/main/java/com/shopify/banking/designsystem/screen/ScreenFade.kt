/*
 * Lists the fade options for a screen: none, a scrim or a blur.
 */
package com.shopify.banking.designsystem.screen

enum class ScreenFade {
    None,

    Scrim,

    Blur,
}
