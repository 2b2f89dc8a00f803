/*
 * Holds one shadow's offsets, blur, spread, color and inset flag as plain values.
 */
package com.shopify.banking.designsystem.tokens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * As a data class, shadows with equal field values compare equal.
 */
data class NeobankShadow(
    val offsetX: Dp,
    val offsetY: Dp,
    val blurRadius: Dp,
    val spreadDistance: Dp,
    val color: Color,
    val inset: Boolean,
)
