package com.shopify.banking.designsystem.button

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Resolved per-state colors, border width and alphas. */
private data class ButtonVisuals(
    val backgroundColor: Color,
    val borderColor: Color,
    val borderWidth: Dp,
    val buttonAlpha: Float,
    val foregroundAlpha: Float,
)
