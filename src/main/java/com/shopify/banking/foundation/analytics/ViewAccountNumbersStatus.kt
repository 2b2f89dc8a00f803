/*
 * Outcome of viewing account numbers, each with a lowercase string key.
 */
package com.shopify.banking.foundation.analytics

enum class ViewAccountNumbersStatus(val key: String) {
    SUCCESS("success"),
    ERROR("error"),
    ;
}
