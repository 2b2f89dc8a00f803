package com.shopify.banking.foundation.graphql

/**
 * Stub auth provider. Returns a constant access token.
 */
class StubBankingAuthProvider(
    private val token: String = "stub-access-token",
) : BankingAuthProvider {
    /**
     * Both methods return the same token, so a refresh never yields a different value.
     */
    override suspend fun authToken(): String = token

    override suspend fun refreshedAuthToken(): String = token
}
