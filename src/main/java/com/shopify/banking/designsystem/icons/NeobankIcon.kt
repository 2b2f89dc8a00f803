package com.shopify.banking.designsystem.icons

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.designsystem.tokens.generated.NeobankColorToken
import com.shopify.banking.designsystem.tokens.generated.resolve

/**
 * NeobankIcon(name) — loads the icon by its generated name, tinted with the semantic [tint] token resolved through the active theme.
 *
 * - [size] is a [NeobankIconSize] preset (default [NeobankIconSize.Medium]),
 * - [tint] a [NeobankColorToken] (default [NeobankColorToken.ContentPrimary]),
 * - [scaleWithFontScale] scales with the user's font size (default `true`),
 * - [accessible] `false` hides the icon from accessibility services.
 */
@Composable
public fun NeobankIcon(
    name: NeobankIconName,
    modifier: Modifier = Modifier,
    size: NeobankIconSize = NeobankIconSize.Medium,
    tint: NeobankColorToken = NeobankColorToken.ContentPrimary,
    scaleWithFontScale: Boolean = true,
    accessible: Boolean = true,
) {
    // Turns the preset into its Dp value and resolves the token against the theme's colours on
    // every call, so callers never handle raw colours.
    NeobankIcon(
        name = name,
        modifier = modifier,
        size = size.dp,
        tint = NeobankTheme.colors.resolve(tint),
        scaleWithFontScale = scaleWithFontScale,
        accessible = accessible,
    )
}

/**
 * Explicit overload for sizes and colours outside the presets and tokens. Example: 24.dp at
 * fontScale 1.5 draws at 36.dp when scaling is on.
 */
@Composable
public fun NeobankIcon(
    name: NeobankIconName,
    modifier: Modifier = Modifier,
    size: Dp,
    tint: Color,
    scaleWithFontScale: Boolean = true,
    contentDescription: String? = null,
    accessible: Boolean = true,
) {
    // scaleWithFontScale: when on, the size tracks the user's font-scale so icons grow with accessibility text sizing; when off they stay a fixed dp.
    val scaledSize = if (scaleWithFontScale) size * LocalDensity.current.fontScale else size
    // The tint keeps the drawable's alpha shape but replaces its colours with one colour. A null
    // description hides the icon from accessibility services.
    Image(
        // Software-rasterized painter, tinted with the resolved colour.
        painter = rememberSoftwareIconPainter(name.drawableRes),
        contentDescription = contentDescription.takeIf { accessible }, // null: decorative
        modifier = modifier.size(scaledSize),
        colorFilter = ColorFilter.tint(tint),
    )
}
