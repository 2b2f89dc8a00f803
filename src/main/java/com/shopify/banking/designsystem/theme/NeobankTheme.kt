/*
 * Supplies the design-system token sets to Compose content through static composition locals.
 * These sets are colors, spacing, radii, text styles, effects, durations and easings, and the
 * NeobankTheme object reads them back through composable getters. Each local's default equals the
 * value the NeobankTheme composable provides, so reads outside that composable still get the same
 * tokens. Text styles are the one set that differs from the shared tokens: ten of them are
 * rewritten to use the bundled Inter family. That rewrite happens once, when the top-level values
 * of this file are initialised.
 */
package com.shopify.banking.designsystem.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.shopify.banking.designsystem.R
import com.shopify.banking.designsystem.tokens.generated.NeobankBorderRadii
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import com.shopify.banking.designsystem.tokens.generated.NeobankDurations
import com.shopify.banking.designsystem.tokens.generated.NeobankEasings
import com.shopify.banking.designsystem.tokens.generated.NeobankEffectStyles
import com.shopify.banking.designsystem.tokens.generated.NeobankSpacing
import com.shopify.banking.designsystem.tokens.generated.NeobankTextStyles

/** Read-only access to the active token sets from any Composable. */
@Stable
public object NeobankTheme {
    /**
     * Each getter returns the nearest provided value for its local. Because the getter is marked
     * ReadOnlyComposable, it adds no restartable group of its own.
     */
    public val colors: NeobankColors
        @Composable @ReadOnlyComposable get() = localNeobankColors.current

    public val spacing: NeobankSpacing
        @Composable @ReadOnlyComposable get() = localNeobankSpacing.current

    public val borderRadii: NeobankBorderRadii
        @Composable @ReadOnlyComposable get() = localNeobankBorderRadii.current

    public val textStyles: NeobankTextStyles
        @Composable @ReadOnlyComposable get() = localNeobankTextStyles.current

    public val effectStyles: NeobankEffectStyles
        @Composable @ReadOnlyComposable get() = localNeobankEffectStyles.current

    public val durations: NeobankDurations
        @Composable @ReadOnlyComposable get() = localNeobankDurations.current

    public val easings: NeobankEasings
        @Composable @ReadOnlyComposable get() = localNeobankEasings.current
}

/**
 * Only four weights are backed by Inter resources. A style that requests any other weight gets one
 * of these four through Compose's font matching.
 */
private val neobankBrandFontFamily =
    FontFamily(
        Font(R.font.inter_regular, FontWeight.Normal),
        Font(R.font.inter_medium, FontWeight.Medium),
        Font(R.font.inter_semibold, FontWeight.SemiBold),
        Font(R.font.inter_bold, FontWeight.Bold),
    )

/**
 * Built once from the shared text styles. It serves as both the local's default and the provided
 * value below, so both paths return this same instance.
 */
private val brandedNeobankTextStyles = NeobankTextStyles.shared.withBrandFont()

/**
 * These are static locals, so changing a provided value recomposes the whole subtree under the
 * provider instead of tracking individual readers.
 */
internal val localNeobankColors =
    staticCompositionLocalOf<NeobankColors> {
        NeobankColors.shared
    }

internal val localNeobankSpacing =
    staticCompositionLocalOf<NeobankSpacing> {
        NeobankSpacing.shared
    }

internal val localNeobankBorderRadii =
    staticCompositionLocalOf<NeobankBorderRadii> {
        NeobankBorderRadii.shared
    }

/**
 * Unlike the other locals, this default is the branded set rather than NeobankTextStyles.shared.
 * As a result, the ten rewritten styles render in Inter even outside NeobankTheme.
 */
internal val localNeobankTextStyles =
    staticCompositionLocalOf<NeobankTextStyles> {
        brandedNeobankTextStyles
    }

internal val localNeobankEffectStyles =
    staticCompositionLocalOf<NeobankEffectStyles> {
        NeobankEffectStyles.shared
    }

internal val localNeobankDurations =
    staticCompositionLocalOf<NeobankDurations> {
        NeobankDurations.shared
    }

internal val localNeobankEasings =
    staticCompositionLocalOf<NeobankEasings> {
        NeobankEasings.shared
    }

@Composable
fun NeobankTheme(
    content: @Composable () -> Unit,
) {
    // The provided values equal the locals' defaults, so wrapped content sees the same tokens it
    // would see without this wrapper. A nested CompositionLocalProvider inside content can still
    // override one local while the others keep these values.
    CompositionLocalProvider(
        localNeobankColors provides NeobankColors.shared,
        localNeobankSpacing provides NeobankSpacing.shared,
        localNeobankBorderRadii provides NeobankBorderRadii.shared,
        localNeobankTextStyles provides brandedNeobankTextStyles,
        localNeobankEffectStyles provides NeobankEffectStyles.shared,
        localNeobankDurations provides NeobankDurations.shared,
        localNeobankEasings provides NeobankEasings.shared,
        content = content,
    )
}

/**
 * Returns contentPrimary from the active colors set. It must be called during composition because
 * it reads a composition local.
 */
@Composable
fun neobankPrimaryContentColor(): Color = NeobankTheme.colors.contentPrimary

/**
 * copy rebuilds the set and swaps only the font family of the listed styles, so each keeps its
 * size, weight and other attributes. Any style not listed keeps whatever family it had in the
 * shared set.
 */
private fun NeobankTextStyles.withBrandFont(): NeobankTextStyles =
    copy(
        body = body.copy(fontFamily = neobankBrandFontFamily),
        bodyMicro = bodyMicro.copy(fontFamily = neobankBrandFontFamily),
        bodyMini = bodyMini.copy(fontFamily = neobankBrandFontFamily),
        bodySmall = bodySmall.copy(fontFamily = neobankBrandFontFamily),
        displayLarge = displayLarge.copy(fontFamily = neobankBrandFontFamily),
        numberLarge = numberLarge.copy(fontFamily = neobankBrandFontFamily),
        numberMedium = numberMedium.copy(fontFamily = neobankBrandFontFamily),
        numberXLarge = numberXLarge.copy(fontFamily = neobankBrandFontFamily),
        titleLarge = titleLarge.copy(fontFamily = neobankBrandFontFamily),
        titleMedium = titleMedium.copy(fontFamily = neobankBrandFontFamily),
    )
