/*
 * Defines the shadow and border effect tokens for Compose. Each style is a list of NeobankShadow
 * layers built from dp offsets, blur and spread, a Color and an inset flag. Callers get the only
 * predefined set through the companion's shared value and read each list layer by layer. Because
 * the holder is a data class, a variant set can be made with copy, replacing some styles and
 * keeping the rest. The class has no drawing logic, so how each layer is rendered and in what
 * order depends entirely on the code that consumes NeobankShadow.
 */
package com.shopify.banking.designsystem.tokens.generated

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.shopify.banking.designsystem.tokens.NeobankShadow

/**
 * Each style is an ordered list of layers rather than a single shadow, and the lists differ in
 * length. shadowHighlight, bordersDefault, bordersStrong, bordersSubtle and bordersError hold one
 * layer each, and the other styles hold two. Code that reads a style should walk the whole list
 * instead of indexing a fixed position. In every two-layer style except bordersFocus and
 * bordersErrorFocus, the second layer is the only one with inset = true.
 */
data class NeobankEffectStyles(
    val shadowDefault: List<NeobankShadow>,
    val shadowInverseDefault: List<NeobankShadow>,
    val shadowHighlight: List<NeobankShadow>,
    val shadowLarge: List<NeobankShadow>,
    val shadowSmall: List<NeobankShadow>,
    val bordersDefault: List<NeobankShadow>,
    val bordersStrong: List<NeobankShadow>,
    val bordersSubtle: List<NeobankShadow>,
    val bordersFocus: List<NeobankShadow>,
    val bordersError: List<NeobankShadow>,
    val bordersErrorFocus: List<NeobankShadow>,
    val effectsHighlight: List<NeobankShadow>,
) {
    /**
     * shared is a val in the companion object, so every read returns the same NeobankEffectStyles
     * instance. The companion is initialised on first access, which means all twelve lists are
     * built once, when shared is first read. Callers that need different values should derive a
     * new instance with copy rather than expect shared to change. Equality between two instances
     * follows the data class rules, comparing all twelve lists element by element, so a copied set
     * with identical layers is equal to shared.
     */
    companion object {
        /**
         * Each Color here uses the float constructor with red, green, blue and alpha in that
         * order, each in 0..1; for example, Color(0f, 0f, 0f, 0.1f) is black at 10% alpha. The
         * border styles set blurRadius to 0.dp, so spreadDistance alone sets the ring's width;
         * bordersDefault is a 0.5dp ring at alpha 0.08. Some styles repeat layers from others. The
         * second layer of bordersFocus equals bordersSubtle, and the second layer of
         * bordersErrorFocus equals bordersError. shadowLarge pairs shadowInverseDefault's outer
         * layer with shadowDefault's inset layer. A change to one of these layers leaves its
         * duplicates as they are.
         */
        val shared = NeobankEffectStyles(
            shadowDefault = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 64.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        0f,
                        0f,
                        0f,
                        0.1f
                    ),
                    inset = false
                ),
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 4.dp,
                    blurRadius = 4.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        1f,
                        1f,
                        1f,
                        0.75f
                    ),
                    inset = true
                )
            ),
            shadowInverseDefault = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 80.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        0f,
                        0f,
                        0f,
                        0.24f
                    ),
                    inset = false
                ),
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 4.dp,
                    blurRadius = 4.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        0.94509804f,
                        0.9607843f,
                        0.9647059f,
                        0.16f
                    ),
                    inset = true
                )
            ),
            shadowHighlight = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 10.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        0f,
                        0f,
                        0f,
                        0.24f
                    ),
                    inset = false
                )
            ),
            shadowLarge = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 80.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        0f,
                        0f,
                        0f,
                        0.24f
                    ),
                    inset = false
                ),
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 4.dp,
                    blurRadius = 4.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        1f,
                        1f,
                        1f,
                        0.75f
                    ),
                    inset = true
                )
            ),
            shadowSmall = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 16.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        0f,
                        0f,
                        0f,
                        0.08f
                    ),
                    inset = false
                ),
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 2.dp,
                    blurRadius = 4.dp,
                    spreadDistance = 1.dp,
                    color = Color(
                        1f,
                        1f,
                        1f,
                        1f
                    ),
                    inset = true
                )
            ),
            bordersDefault = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 0.dp,
                    spreadDistance = 0.5.dp,
                    color = Color(
                        0f,
                        0f,
                        0f,
                        0.08f
                    ),
                    inset = false
                )
            ),
            bordersStrong = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 0.dp,
                    spreadDistance = 0.5.dp,
                    color = Color(
                        0f,
                        0f,
                        0f,
                        0.2f
                    ),
                    inset = false
                )
            ),
            bordersSubtle = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 0.dp,
                    spreadDistance = 1.dp,
                    color = Color(
                        0f,
                        0f,
                        0f,
                        0.04f
                    ),
                    inset = false
                )
            ),
            bordersFocus = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 0.dp,
                    spreadDistance = 3.dp,
                    color = Color(
                        0f,
                        0.41568628f,
                        1f,
                        0.12f
                    ),
                    inset = false
                ),
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 0.dp,
                    spreadDistance = 1.dp,
                    color = Color(
                        0f,
                        0f,
                        0f,
                        0.04f
                    ),
                    inset = false
                )
            ),
            bordersError = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 0.dp,
                    spreadDistance = 1.dp,
                    color = Color(
                        1f,
                        0.21960784f,
                        0.23529412f,
                        0.5f
                    ),
                    inset = false
                )
            ),
            bordersErrorFocus = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 0.dp,
                    spreadDistance = 3.dp,
                    color = Color(
                        1f,
                        0.21960784f,
                        0.23529412f,
                        0.16f
                    ),
                    inset = false
                ),
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 0.dp,
                    spreadDistance = 1.dp,
                    color = Color(
                        1f,
                        0.21960784f,
                        0.23529412f,
                        0.5f
                    ),
                    inset = false
                )
            ),
            effectsHighlight = listOf(
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 20.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        0f,
                        0.41568628f,
                        1f,
                        0.12f
                    ),
                    inset = false
                ),
                NeobankShadow(
                    offsetX = 0.dp,
                    offsetY = 0.dp,
                    blurRadius = 6.dp,
                    spreadDistance = 0.dp,
                    color = Color(
                        0.96862745f,
                        0.972549f,
                        1f,
                        0.8f
                    ),
                    inset = true
                )
            )
        )
    }
}
