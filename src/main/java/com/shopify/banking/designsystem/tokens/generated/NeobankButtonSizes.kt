/*
 * Builds the large, regular and small button sizes from shared spacing tokens, a fixed minimum
 * height and a text style reference. These sizes form a single shared companion instance.
 */
package com.shopify.banking.designsystem.tokens.generated

import androidx.compose.ui.unit.dp

data class NeobankButtonSizes(
    val large: NeobankButtonSizeConfig,
    val regular: NeobankButtonSizeConfig,
    val small: NeobankButtonSizeConfig,
) {
    companion object {
        /**
         * The spacing values are read from NeobankSpacing.shared when this instance is built. Each
         * textStyle is stored unresolved and only yields a TextStyle when invoked on a
         * NeobankTextStyles instance. Regular and small both use body text and sp150 vertical
         * padding, and differ in horizontal padding (sp500 vs sp300) and height (44dp vs 32dp).
         */
        val shared = NeobankButtonSizes(
            large = NeobankButtonSizeConfig(
                horizontalPadding = NeobankSpacing.shared.sp400,
                verticalPadding = NeobankSpacing.shared.sp500,
                minHeight = 64.0.dp,
                textStyle = NeobankTextStyles::titleMedium,
            ),
            regular = NeobankButtonSizeConfig(
                horizontalPadding = NeobankSpacing.shared.sp500,
                verticalPadding = NeobankSpacing.shared.sp150,
                minHeight = 44.0.dp,
                textStyle = NeobankTextStyles::body,
            ),
            small = NeobankButtonSizeConfig(
                horizontalPadding = NeobankSpacing.shared.sp300,
                verticalPadding = NeobankSpacing.shared.sp150,
                minHeight = 32.0.dp,
                textStyle = NeobankTextStyles::body,
            ),
        )
    }
}
