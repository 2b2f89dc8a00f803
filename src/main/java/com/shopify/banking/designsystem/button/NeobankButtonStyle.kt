package com.shopify.banking.designsystem.button

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import com.shopify.banking.designsystem.tokens.generated.NeobankTextStyles
import kotlin.reflect.KProperty1

/**
 * Resolved visual spec for a button permutation. Color and text style tokens
 * are stored as property accessors on [NeobankColors] and [NeobankTextStyles].
 */
public data class NeobankButtonStyle(
    val background: KProperty1<NeobankColors, Color>?,
    val foreground: KProperty1<NeobankColors, Color>,
    val border: NeobankButtonBorder?,
    val cornerRadius: Dp,
    val minHeight: Dp?,
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val textStyle: KProperty1<NeobankTextStyles, TextStyle>,
    val fontWeight: FontWeight,
    val highlightGlow: Boolean,
    /** Alpha modifiers for the button and its foreground. */
    val buttonOpacity: Float,
    val foregroundOpacity: Float,
)
