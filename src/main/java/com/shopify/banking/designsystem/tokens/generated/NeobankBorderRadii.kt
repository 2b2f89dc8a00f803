/*
 * Holds the corner radius tokens as Dp values, from roundedXxsm at 6dp up to roundedFull at 999dp,
 * in one shared companion instance.
 */
package com.shopify.banking.designsystem.tokens.generated

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class NeobankBorderRadii(
    val roundedFull: Dp,
    val roundedLg: Dp,
    val roundedMd: Dp,
    val roundedSm: Dp,
    val roundedXsm: Dp,
    val roundedXxsm: Dp,
) {
    companion object {
        /**
         * roundedFull is far larger than every other radius, which sets it apart from the stepped
         * scale.
         */
        val shared = NeobankBorderRadii(
            roundedFull = 999.0.dp,
            roundedLg = 32.0.dp,
            roundedMd = 24.0.dp,
            roundedSm = 16.0.dp,
            roundedXsm = 8.0.dp,
            roundedXxsm = 6.0.dp,
        )
    }
}
