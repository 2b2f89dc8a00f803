/*
 * Adds a bearer token to each outgoing HTTP request. When the server answers 401 with a
 * WWW-Authenticate header, it retries once with a refreshed token. Any other response, including a
 * 401 without that header, is returned unchanged.
 */
package com.shopify.banking.foundation.graphql

import com.apollographql.apollo.api.http.HttpRequest
import com.apollographql.apollo.api.http.HttpResponse
import com.apollographql.apollo.network.http.HttpInterceptor
import com.apollographql.apollo.network.http.HttpInterceptorChain

class BankingAuthHttpInterceptor(
    private val authProvider: BankingAuthProvider,
) : HttpInterceptor {
    override suspend fun intercept(
        request: HttpRequest,
        chain: HttpInterceptorChain,
    ): HttpResponse {
        val initialToken = authProvider.authToken()
        val response = chain.proceed(request.withBearerToken(initialToken))

        if (response.statusCode != HTTP_UNAUTHORIZED || !response.hasWwwAuthenticateChallenge()) {
            return response
        }

        // Closes the rejected response's body before the retry so it is not left open.
        response.body?.close()
        val refreshedToken = authProvider.refreshedAuthToken()
        // Returns the retry's response as it is, even another 401, so each request gets at most
        // one refresh.
        return chain.proceed(request.withBearerToken(refreshedToken))
    }

    private fun HttpRequest.withBearerToken(token: String): HttpRequest =
        newBuilder()
            .addHeader("Authorization", "Bearer $token")
            .build()

    private fun HttpResponse.hasWwwAuthenticateChallenge(): Boolean =
        headers.any { header ->
            header.name.equals("WWW-Authenticate", ignoreCase = true)
        }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
    }
}
