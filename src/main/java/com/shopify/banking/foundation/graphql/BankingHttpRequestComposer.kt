package com.shopify.banking.foundation.graphql

import com.apollographql.apollo.api.ApolloRequest
import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.http.DefaultHttpRequestComposer
import com.apollographql.apollo.api.http.HttpRequest
import com.apollographql.apollo.api.http.HttpRequestComposer
import com.apollographql.apollo.exception.DefaultApolloException

/**
 * Balance Banking GraphQL composer for the Apollo HTTP network transport.
 *
 * Routes to the system-owned endpoint: `https://<shop-host>/admin/banking/graphql`.
 */
internal class BankingHttpRequestComposer(
    private val shopHostProvider: BankingShopHostProvider,
) : HttpRequestComposer {

    // The server URL is a placeholder; compose replaces it with the shop host resolved per request.
    private val delegate = DefaultHttpRequestComposer(serverUrl = "https://placeholder.invalid/admin/banking/graphql")

    override fun <D : Operation.Data> compose(apolloRequest: ApolloRequest<D>): HttpRequest {
        // The host is read on every request, so a change of active shop applies to the next call
        // without rebuilding the client.
        val shopHost = shopHostProvider.currentShopApiHost()
        // A null or blank host fails the request before anything is composed.
        if (shopHost.isNullOrBlank()) {
            throw DefaultApolloException("No active shop API host for Banking GraphQL request")
        }

        val base = delegate.compose(apolloRequest)
        val operation = apolloRequest.operation

        return base.newBuilder(url = buildString {
            append("https://")
            append(shopHost)
            append("/admin/banking/graphql?operation=")
            append(operation.name())
            if (operation is Mutation<*>) {
                append("&type=mutation")
            }
        }).build()
    }
}
