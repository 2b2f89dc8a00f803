/*
 * Exposes the API host pinned via NativeBridgeCoordinator.setShopApiHost, returning null when
 * unset or set empty.
 */
package com.shopify.banking.foundation.nativebridge

import com.shopify.banking.foundation.graphql.BankingShopHostProvider

public class NativeBridgeShopHostProvider : BankingShopHostProvider {
    public override fun currentShopApiHost(): String? = NativeBridgeCoordinator.currentShopApiHost()
}
