package com.shopify.banking.foundation.graphql

interface BankingBusinessProvider {
    /**
     * Synchronous; null when there is no current business.
     */
    fun currentBusiness(): BankingBusiness?
}
