/*
 * Wraps an Apollo client whose HTTP transport composes requests against the shop host. Each
 * request then passes through the standard-headers interceptor and then the auth interceptor, in
 * the order they are added. Callers run queries through the suspending query method, which returns
 * the Apollo response.
 */
package com.shopify.banking.foundation.graphql

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.ApolloResponse
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.network.http.HttpNetworkTransport
import java.util.Locale

class BankingApolloClient(
    authProvider: BankingAuthProvider,
    shopHostProvider: BankingShopHostProvider,
    val businessProvider: BankingBusinessProvider,
    acceptLanguage: () -> String = { Locale.getDefault().toLanguageTag() },
) {
    private val apollo = ApolloClient.Builder()
        .networkTransport(
            HttpNetworkTransport.Builder()
                .httpRequestComposer(BankingHttpRequestComposer(shopHostProvider))
                .addInterceptor(BankingStandardHeadersHttpInterceptor(acceptLanguage))
                .addInterceptor(BankingAuthHttpInterceptor(authProvider))
                .build(),
        )
        .build()

    // Suspends until the single response for this query arrives.
    suspend fun <D : Query.Data> query(query: Query<D>): ApolloResponse<D> =
        apollo.query(query).execute()
}
