package com.shopify.banking.designsystem.iconButton

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import kotlin.reflect.KProperty1

/**
 * Styling for an icon button's border.
 *
 * @property color The border color, as a reference into a [NeobankColors] token.
 * @property width The border width.
 */
data class NeobankIconButtonBorder(
    val color: KProperty1<NeobankColors, Color>,
    val width: Dp,
)
