/*
 * Adds an Accept-Language header and a fixed User-Agent header to each outgoing Banking GraphQL
 * HTTP request, then passes the rebuilt request down the Apollo interceptor chain.
 */
package com.shopify.banking.foundation.graphql

import com.apollographql.apollo.api.http.HttpRequest
import com.apollographql.apollo.api.http.HttpResponse
import com.apollographql.apollo.network.http.HttpInterceptor
import com.apollographql.apollo.network.http.HttpInterceptorChain

/**
 * Adds Banking GraphQL request headers that are invariant across app hosts.
 */
internal class BankingStandardHeadersHttpInterceptor(
    private val acceptLanguage: () -> String,
) : HttpInterceptor {
    /**
     * The language function is called on every request, so a locale change applies to the next
     * request sent.
     */
    override suspend fun intercept(request: HttpRequest, chain: HttpInterceptorChain): HttpResponse =
        chain.proceed(
            request = request.newBuilder()
                .addHeader(name = "Accept-Language", value = acceptLanguage())
                .addHeader(name = "User-Agent", value = "BalanceNativeBankingClient")
                .build(),
        )
}
