/*
 * Returns the business given at construction, a placeholder one by default; constructing with null
 * makes currentBusiness report no business.
 */
package com.shopify.banking.foundation.graphql

/**
 * Stub business provider. Returns a constant business.
 */
class StubBankingBusinessProvider(
    private val business: BankingBusiness? = BankingBusiness(
        "stub-public-uuid",
        "stub-business-id",
        "Stub Business",
    ),
) : BankingBusinessProvider {
    override fun currentBusiness(): BankingBusiness? = business
}
