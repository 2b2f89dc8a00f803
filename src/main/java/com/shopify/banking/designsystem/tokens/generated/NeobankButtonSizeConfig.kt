/*
 * Describes one button size: its padding, minimum height, and a property reference that picks a
 * TextStyle from a NeobankTextStyles instance.
 */
package com.shopify.banking.designsystem.tokens.generated

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import kotlin.reflect.KProperty1

data class NeobankButtonSizeConfig(
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val minHeight: Dp,
    val textStyle: KProperty1<NeobankTextStyles, TextStyle>,
)
