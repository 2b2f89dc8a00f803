package com.shopify.banking.foundation.graphql

interface BankingBusinessProvider {
    /**
     * Non-nullable and synchronous: callers get a business without suspending or null checks.
     */
    fun currentBusiness(): BankingBusiness
}
