package com.shopify.reactnative.shopify_identity.webview

import android.util.Log
import okhttp3.Cookie
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Records SameSite values so toSetCookieString can restore them when syncing to the webview.
 */
internal class SameSiteCaptureInterceptor(
    private val cookieJar: IdentityCookieJar,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        try {
            val url = response.request.url
            for (setCookieHeader in response.headers("Set-Cookie")) {
                val cookie = Cookie.parse(url, setCookieHeader) ?: continue
                val sameSite = extractSameSite(setCookieHeader)
                if (sameSite != null) {
                    cookieJar.setSameSite(
                        cookieName = cookie.name,
                        domain = cookie.domain,
                        value = sameSite,
                    )
                }
            }
        } catch (e: Exception) {
            // Failures are only logged; the response is always returned unchanged.
            Log.e("SameSiteCaptureInterceptor", "Failed to parse SameSite from Set-Cookie header", e)
        }

        return response
    }
}
