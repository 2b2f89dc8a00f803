/*
 * Supplies bearer tokens, either current or refreshed; both calls may throw NativeBridgeException.
 */
package com.shopify.banking.foundation.graphql

import com.shopify.banking.foundation.nativebridge.NativeBridgeException

interface BankingAuthProvider {
    @Throws(NativeBridgeException::class)
    suspend fun authToken(): String

    @Throws(NativeBridgeException::class)
    suspend fun refreshedAuthToken(): String
}
