package com.shopify.banking.designsystem.button

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import kotlin.reflect.KProperty1

/** Border configuration for a button. */
public data class NeobankButtonBorder(
    val color: KProperty1<NeobankColors, Color>,
    val width: Dp,
)
