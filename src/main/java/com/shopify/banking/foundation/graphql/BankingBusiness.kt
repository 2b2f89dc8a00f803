/*
 * Identifies a business by its public UUID and ID, along with its name.
 */
package com.shopify.banking.foundation.graphql

data class BankingBusiness(
    val publicUuid: String,
    val businessId: String,
    val name: String,
)
