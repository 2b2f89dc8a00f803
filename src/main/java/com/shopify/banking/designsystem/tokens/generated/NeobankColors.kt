/*
 * Groups the theme's color tokens into one immutable value. Each property is a Compose Color for a
 * border, content, special (scrim or shadow) or surface role, and the companion object holds a
 * single shared instance with every token filled in. Because the type is a data class, another
 * palette can be made from shared with copy(), overriding only the tokens that change, and two
 * palettes compare equal when every token matches. The constructor has no defaults, so any other
 * instance must supply all tokens.
 */
package com.shopify.banking.designsystem.tokens.generated

import androidx.compose.ui.graphics.Color

/**
 * Color tokens from the Neobank theme.
 */
data class NeobankColors(
    val borderCritical: Color,
    val borderCriticalSubtle: Color,
    val borderDefault: Color,
    val borderHighlight: Color,
    val borderHighlightStrong: Color,
    val borderStrong: Color,
    val borderSubtle: Color,
    val contentCritical: Color,
    val contentCriticalSecondary: Color,
    val contentDisabled: Color,
    val contentHighlight: Color,
    val contentInversePrimary: Color,
    val contentInverseSecondary: Color,
    val contentPrimary: Color,
    val contentSecondary: Color,
    val contentSuccess: Color,
    val contentWarning: Color,
    val contentWarningSecondary: Color,
    val specialScrim: Color,
    val specialShadowDefault: Color,
    val specialShadowStrong: Color,
    val specialShadowSubtle: Color,
    val specialShadowInverseDefault: Color,
    val surfaceBackdropBase: Color,
    val surfaceBase: Color,
    val surfaceCritical: Color,
    val surfaceCriticalActive: Color,
    val surfaceCriticalSubtle: Color,
    val surfaceElevated: Color,
    val surfaceElevatedOnBase: Color,
    val surfaceElevatedOnScrim: Color,
    val surfaceElevatedStrong: Color,
    val surfaceElevatedSubtle: Color,
    val surfaceHighlight: Color,
    val surfaceHighlightActive: Color,
    val surfaceHighlightSubtle: Color,
    val surfaceSuccess: Color,
    val surfaceSuccessSubtle: Color,
    val surfaceSunken: Color,
    val surfaceSunkenStrong: Color,
    val surfaceTransparent: Color,
    val surfaceWarning: Color,
    val surfaceWarningSubtle: Color,
) {
    // Each literal is a 32-bit ARGB value passed to Color(Long), with alpha in the top byte and
    // red, green and blue in the lower three. For example, 0x80FF383C gives alpha 0x80, which is
    // 128 of 255 or about 50% opacity, over red FF, green 38 and blue 3C. Many tokens share one
    // RGB and differ only in alpha, as the critical family on FF383C ranges from 0x14 (about 8%)
    // to 0xFF (opaque). These shades come from transparency over the layer beneath.
    // surfaceTransparent has alpha 00, so it draws nothing whatever its RGB.
    companion object {
        /** Shared value tokens. */
        val shared = NeobankColors(
            borderCritical = Color(0x80FF383C),
            borderCriticalSubtle = Color(0x29FF383C),
            borderDefault = Color(0x14000000),
            borderHighlight = Color(0x1F006AFF),
            borderHighlightStrong = Color(0x1F006AFF),
            borderStrong = Color(0x33000000),
            borderSubtle = Color(0x0A000000),
            contentCritical = Color(0xF5FF383C),
            contentCriticalSecondary = Color(0xA3FF383C),
            contentDisabled = Color(0x52000000),
            contentHighlight = Color(0xF5006AFF),
            contentInversePrimary = Color(0xFFFFFFFF),
            contentInverseSecondary = Color(0xA3FFFFFF),
            contentPrimary = Color(0xF5000000),
            contentSecondary = Color(0xA3000000),
            contentSuccess = Color(0xFF009F25),
            contentWarning = Color(0xF5524500),
            contentWarningSecondary = Color(0xA3826E00),
            specialScrim = Color(0x1F000000),
            specialShadowDefault = Color(0x1A000000),
            specialShadowStrong = Color(0x3D000000),
            specialShadowSubtle = Color(0x0A000000),
            specialShadowInverseDefault = Color(0x29F1F5F6),
            surfaceBackdropBase = Color(0xFF000000),
            surfaceBase = Color(0xFFF7F8FF),
            surfaceCritical = Color(0xFFFF383C),
            surfaceCriticalActive = Color(0xFFD93033),
            surfaceCriticalSubtle = Color(0x14FF383C),
            surfaceElevated = Color(0xCCF7F8FF),
            surfaceElevatedOnBase = Color(0xFFF6F8FD),
            surfaceElevatedOnScrim = Color(0xFFF1F1F8),
            surfaceElevatedStrong = Color(0xFFFFFFFF),
            surfaceElevatedSubtle = Color(0x1FF1F5F6),
            surfaceHighlight = Color(0xEB006AFF),
            surfaceHighlightActive = Color(0xFF0066F5),
            surfaceHighlightSubtle = Color(0x14006AFF),
            surfaceSuccess = Color(0xFF00B52A),
            surfaceSuccessSubtle = Color(0x1400B52A),
            surfaceSunken = Color(0x0A233241),
            surfaceSunkenStrong = Color(0x1F000000),
            surfaceTransparent = Color(0x00F0F0F0),
            surfaceWarning = Color(0xFFFFDF2A),
            surfaceWarningSubtle = Color(0x1FFFDF2A),
        )
    }
}
