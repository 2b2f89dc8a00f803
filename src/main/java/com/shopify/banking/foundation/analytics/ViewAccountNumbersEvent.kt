/*
 * Analytics payload holding the duration in seconds and its outcome status.
 */
package com.shopify.banking.foundation.analytics

data class ViewAccountNumbersEvent(
    val duration: Double,
    val status: ViewAccountNumbersStatus,
)
