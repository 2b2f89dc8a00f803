package com.shopify.banking.foundation.graphql

/**
 * Resolves the active Admin shop host for a Banking GraphQL request.
 */
interface BankingShopHostProvider {
    fun currentShopApiHost(): String?
}
