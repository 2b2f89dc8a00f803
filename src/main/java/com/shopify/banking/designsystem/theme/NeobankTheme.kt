package com.shopify.banking.designsystem.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.Stable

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
     * Each getter reads the value provided nearest above the caller in the composition. It can
     * only be called from a Composable.
     */
    public val colors: NeobankColors
        /**
         * ReadOnlyComposable fits because the getter only reads a composition local and emits
         * nothing.
         */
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
