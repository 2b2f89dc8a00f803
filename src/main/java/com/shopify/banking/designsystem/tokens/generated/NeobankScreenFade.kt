/*
 * Wraps a single Dp value named tail, exposed as one shared 24 dp instance.
 */
package com.shopify.banking.designsystem.tokens.generated

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class NeobankScreenFade(
    val tail: Dp,
) {
    companion object {
        val shared = NeobankScreenFade(tail = 24.dp)
    }
}
