/*
 * Gives each color in the NeobankColors palette a name as an enum constant, and maps a constant
 * back to its Color through the resolve extension. Code can hold or pass a token instead of a
 * concrete Color and resolve it against any NeobankColors instance. The same token therefore
 * yields whatever color that particular instance carries. The constants are grouped by the
 * prefixes Border, Content, Special and Surface, matching the property names they resolve to.
 */
package com.shopify.banking.designsystem.tokens.generated

import androidx.compose.ui.graphics.Color

/**
 * Ordinals and entries order follow declaration order, so inserting a constant shifts the ordinal
 * of every constant after it.
 */
enum class NeobankColorToken {
    BorderCritical,
    BorderCriticalSubtle,
    BorderDefault,
    BorderHighlight,
    BorderHighlightStrong,
    BorderStrong,
    BorderSubtle,
    ContentCritical,
    ContentCriticalSecondary,
    ContentDisabled,
    ContentHighlight,
    ContentInversePrimary,
    ContentInverseSecondary,
    ContentPrimary,
    ContentSecondary,
    ContentSuccess,
    ContentWarning,
    ContentWarningSecondary,
    SpecialScrim,
    SpecialShadowDefault,
    SpecialShadowStrong,
    SpecialShadowSubtle,
    SpecialShadowInverseDefault,
    /**
     * The Surface group is the largest, with twenty constants running from here to the end of the
     * enum.
     */
    SurfaceBackdropBase,
    SurfaceBase,
    SurfaceCritical,
    SurfaceCriticalActive,
    SurfaceCriticalSubtle,
    SurfaceElevated,
    SurfaceElevatedOnBase,
    SurfaceElevatedOnScrim,
    SurfaceElevatedStrong,
    SurfaceElevatedSubtle,
    SurfaceHighlight,
    SurfaceHighlightActive,
    SurfaceHighlightSubtle,
    SurfaceSuccess,
    SurfaceSuccessSubtle,
    SurfaceSunken,
    SurfaceSunkenStrong,
    SurfaceTransparent,
    SurfaceWarning,
    SurfaceWarningSubtle,
}

/**
 * The when covers every constant and has no else branch, so adding a constant to NeobankColorToken
 * without a matching branch here fails to compile. Each branch returns the receiver's property of
 * the same name with a lowercase first letter. For example,
 * resolve(NeobankColorToken.ContentPrimary) returns this.contentPrimary.
 */
fun NeobankColors.resolve(token: NeobankColorToken): Color {
    return when (token) {
        NeobankColorToken.BorderCritical -> borderCritical
        NeobankColorToken.BorderCriticalSubtle -> borderCriticalSubtle
        NeobankColorToken.BorderDefault -> borderDefault
        NeobankColorToken.BorderHighlight -> borderHighlight
        NeobankColorToken.BorderHighlightStrong -> borderHighlightStrong
        NeobankColorToken.BorderStrong -> borderStrong
        NeobankColorToken.BorderSubtle -> borderSubtle
        NeobankColorToken.ContentCritical -> contentCritical
        NeobankColorToken.ContentCriticalSecondary -> contentCriticalSecondary
        NeobankColorToken.ContentDisabled -> contentDisabled
        NeobankColorToken.ContentHighlight -> contentHighlight
        NeobankColorToken.ContentInversePrimary -> contentInversePrimary
        NeobankColorToken.ContentInverseSecondary -> contentInverseSecondary
        NeobankColorToken.ContentPrimary -> contentPrimary
        NeobankColorToken.ContentSecondary -> contentSecondary
        NeobankColorToken.ContentSuccess -> contentSuccess
        NeobankColorToken.ContentWarning -> contentWarning
        NeobankColorToken.ContentWarningSecondary -> contentWarningSecondary
        // The Special group maps the scrim and the four shadow tokens, and the inverse shadow is
        // listed after the other three.
        NeobankColorToken.SpecialScrim -> specialScrim
        NeobankColorToken.SpecialShadowDefault -> specialShadowDefault
        NeobankColorToken.SpecialShadowStrong -> specialShadowStrong
        NeobankColorToken.SpecialShadowSubtle -> specialShadowSubtle
        NeobankColorToken.SpecialShadowInverseDefault -> specialShadowInverseDefault
        NeobankColorToken.SurfaceBackdropBase -> surfaceBackdropBase
        NeobankColorToken.SurfaceBase -> surfaceBase
        NeobankColorToken.SurfaceCritical -> surfaceCritical
        NeobankColorToken.SurfaceCriticalActive -> surfaceCriticalActive
        NeobankColorToken.SurfaceCriticalSubtle -> surfaceCriticalSubtle
        NeobankColorToken.SurfaceElevated -> surfaceElevated
        NeobankColorToken.SurfaceElevatedOnBase -> surfaceElevatedOnBase
        NeobankColorToken.SurfaceElevatedOnScrim -> surfaceElevatedOnScrim
        NeobankColorToken.SurfaceElevatedStrong -> surfaceElevatedStrong
        NeobankColorToken.SurfaceElevatedSubtle -> surfaceElevatedSubtle
        NeobankColorToken.SurfaceHighlight -> surfaceHighlight
        NeobankColorToken.SurfaceHighlightActive -> surfaceHighlightActive
        NeobankColorToken.SurfaceHighlightSubtle -> surfaceHighlightSubtle
        NeobankColorToken.SurfaceSuccess -> surfaceSuccess
        NeobankColorToken.SurfaceSuccessSubtle -> surfaceSuccessSubtle
        NeobankColorToken.SurfaceSunken -> surfaceSunken
        NeobankColorToken.SurfaceSunkenStrong -> surfaceSunkenStrong
        NeobankColorToken.SurfaceTransparent -> surfaceTransparent
        NeobankColorToken.SurfaceWarning -> surfaceWarning
        // This is the last of 43 branches, one per constant, and each reads a different property
        // of the receiver.
        NeobankColorToken.SurfaceWarningSubtle -> surfaceWarningSubtle
    }
}
