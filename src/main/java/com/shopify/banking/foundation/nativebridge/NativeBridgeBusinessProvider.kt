package com.shopify.banking.foundation.nativebridge

import com.shopify.banking.foundation.graphql.BankingBusiness
import com.shopify.banking.foundation.graphql.BankingBusinessProvider

/** Default Android [BankingBusinessProvider]. Reads the
 * business handle the host pushed via `setBusinessContext`. */
public class NativeBridgeBusinessProvider : BankingBusinessProvider {
    /**
     * Null until the host calls setBusinessContext, and again after clearBusinessContext.
     */
    public override fun currentBusiness(): BankingBusiness? = NativeBridgeCoordinator.currentBusiness()
}
