/*
 * Groups fixed spacing sizes as Dp values in one immutable class, with a single shared instance
 * holding the concrete sizes.
 */
package com.shopify.banking.designsystem.tokens.generated

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class NeobankSpacing(
    val sp150: Dp,
    val sp200: Dp,
    val sp250: Dp,
    val sp300: Dp,
    val sp400: Dp,
    val sp500: Dp,
    val sp600: Dp,
    val sp1400: Dp,
    val specialIosBezel: Dp,
    val specialSafeViewInsetB: Dp,
) {
    companion object {
        /**
         * Step names track the dp value at four dp per hundred, e.g. sp400 is 16 dp and sp150 is 6
         * dp; the two special entries do not follow this pattern.
         */
        val shared = NeobankSpacing(
            sp150 = 6.dp,
            sp200 = 8.dp,
            sp250 = 10.dp,
            sp300 = 12.dp,
            sp400 = 16.dp,
            sp500 = 20.dp,
            sp600 = 24.dp,
            sp1400 = 56.dp,
            specialIosBezel = 58.dp,
            specialSafeViewInsetB = 36.dp,
        )
    }
}
