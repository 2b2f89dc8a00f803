/*
 * Holds four Long duration tokens, ascending from xsm to lg, in one immutable shared instance.
 */
package com.shopify.banking.designsystem.tokens.generated

data class NeobankDurations(
    val xsm: Long,
    val sm: Long,
    val md: Long,
    val lg: Long,
) {
    companion object {
        val shared = NeobankDurations(
            xsm = 60L,
            sm = 100L,
            md = 150L,
            lg = 250L
        )
    }
}
