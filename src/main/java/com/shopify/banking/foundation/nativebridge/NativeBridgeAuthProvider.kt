package com.shopify.banking.foundation.nativebridge

import com.shopify.banking.foundation.graphql.BankingAuthProvider

/** Default Android [BankingAuthProvider]: token + refresh both delegate to the
 * host's token request handler via [NativeBridgeCoordinator.requestToken].
 * The host owns whether a forced refresh mints a new token or returns the
 * cached one. */
public class NativeBridgeAuthProvider : BankingAuthProvider {
    public override suspend fun authToken(): String = NativeBridgeCoordinator.requestToken(false)
    /**
     * Passes forceRefresh = true; whether a new token is actually minted is left to the host
     * handler.
     */
    public override suspend fun refreshedAuthToken(): String = NativeBridgeCoordinator.requestToken(true)
}
