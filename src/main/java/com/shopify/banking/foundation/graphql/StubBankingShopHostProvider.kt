/*
 * Returns the host given at construction; null makes BankingHttpRequestComposer.compose throw.
 */
package com.shopify.banking.foundation.graphql

class StubBankingShopHostProvider(
    private val host: String? = "example.myshopify.com",
) : BankingShopHostProvider {
    override fun currentShopApiHost(): String? = host
}
