/*
 * Holds one easing token as a list of four floats; the List type itself does not enforce that
 * length.
 */
package com.shopify.banking.designsystem.tokens.generated

data class NeobankEasings(
    val standardBezier: List<Float>,
) {
    companion object {
        val shared = NeobankEasings(
            standardBezier = listOf(
                0.24f,
                0f,
                0f,
                1f
            )
        )
    }
}
