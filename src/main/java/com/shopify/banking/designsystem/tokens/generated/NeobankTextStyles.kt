/*
 * Collects ten named TextStyle values into one immutable data class and exposes a single shared
 * instance with the concrete sizes. Each style sets only weight, font size, line height and
 * sometimes letter spacing. Font family and color stay unspecified, so they fall back to whatever
 * TextStyle a style is merged with. Because it is a data class, copy can derive a variant without
 * changing the shared instance.
 */
package com.shopify.banking.designsystem.tokens.generated

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * All ten fields are required and have no defaults, so building a custom set means supplying every
 * style.
 */
data class NeobankTextStyles(
    val body: TextStyle,
    val bodyMicro: TextStyle,
    val bodyMini: TextStyle,
    val bodySmall: TextStyle,
    val displayLarge: TextStyle,
    val numberLarge: TextStyle,
    val numberMedium: TextStyle,
    val numberXLarge: TextStyle,
    val titleLarge: TextStyle,
    val titleMedium: TextStyle,
) {
    companion object {
        /**
         * Every style uses weight 400, so the levels differ only in size and spacing. The three
         * number styles set line height equal to font size, e.g. numberLarge is 52 sp on 52 sp,
         * which leaves no extra leading, while body adds 6 sp (14 on 20). Negative letter spacing
         * tightens only body, displayLarge, numberLarge and numberXLarge.
         */
        val shared: NeobankTextStyles = NeobankTextStyles(
            body = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        letterSpacing = (-0.2).sp,
                    ),
            bodyMicro = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 8.sp,
                        lineHeight = 10.sp,
                    ),
            bodyMini = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                    ),
            bodySmall = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    ),
            displayLarge = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 52.sp,
                        lineHeight = 62.sp,
                        letterSpacing = (-1.5).sp,
                    ),
            numberLarge = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 52.sp,
                        lineHeight = 52.sp,
                        letterSpacing = (-2.0).sp,
                    ),
            numberMedium = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 44.sp,
                        lineHeight = 44.sp,
                    ),
            numberXLarge = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 64.sp,
                        lineHeight = 64.sp,
                        letterSpacing = (-2.0).sp,
                    ),
            titleLarge = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 26.sp,
                        lineHeight = 28.sp,
                    ),
            titleMedium = TextStyle(
                        fontWeight = FontWeight(400),
                        fontSize = 20.sp,
                        lineHeight = 24.sp,
                    ),
        )
    }
}
