/*
 * Holds header sizing for sheet screens: a fixed row minimum and a full height.
 */
package com.shopify.banking.designsystem.sheetScreen

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.shopify.banking.designsystem.theme.NeobankTheme

public object SheetScreenDefaults {
    public val headerRowMinHeight: Dp = 44.dp

    public val headerHeight: Dp
        /**
         * The getter is composable because it reads the current theme's spacing.
         */
        @Composable get() = NeobankTheme.spacing.sp400 + headerRowMinHeight
}
