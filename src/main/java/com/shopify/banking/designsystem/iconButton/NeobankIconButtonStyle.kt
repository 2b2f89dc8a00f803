/*
 * One resolved look for a button: a theme color picked by property reference, an optional border,
 * the icon color, and whether highlight effects are drawn.
 */
package com.shopify.banking.designsystem.iconButton

import androidx.compose.ui.graphics.Color
import com.shopify.banking.designsystem.tokens.generated.NeobankColorToken
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import kotlin.reflect.KProperty1

data class NeobankIconButtonStyle(
    val background: KProperty1<NeobankColors, Color>?,
    val border: NeobankIconButtonBorder?,
    val iconColor: NeobankColorToken,
    val highlightGlow: Boolean,
)
