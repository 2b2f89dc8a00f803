/*
 * Derives, on first use, a copy of the injected OkHttp client that stores cookies in one shared
 * IdentityCookieJar and records SameSite flags through a network interceptor.
 */
package com.shopify.reactnative.shopify_identity.webview

import okhttp3.OkHttpClient

class WebviewRedirectApiClientFactory(
    private val okHttpClient: OkHttpClient,
) {
    internal val cookieJar by lazy {
        IdentityCookieJar()
    }

    private val cookieAwareOkHttpClient: OkHttpClient by lazy {
        // Network interceptor that captures the SameSite flag from Set-Cookie response headers
        okHttpClient.newBuilder().cookieJar(cookieJar)
            .addNetworkInterceptor(SameSiteCaptureInterceptor(cookieJar))
            .build()
    }

    /**
     * Every read returns the same lazily built instance.
     */
    val webRepositoryOkHttpClient: OkHttpClient
        get() = cookieAwareOkHttpClient

}
