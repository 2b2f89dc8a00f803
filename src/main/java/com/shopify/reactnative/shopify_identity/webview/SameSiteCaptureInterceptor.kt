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

/**
 * Extracts the `SameSite` attribute value from a raw `Set-Cookie` header string.
 *
 * @param setCookieString The raw Set-Cookie header value (e.g., "name=value; Domain=.example.com; SameSite=None")
 * @return The SameSite value (e.g., "None", "Lax", "Strict") or null if not present.
 */
fun extractSameSite(setCookieString: String): String? {
    // The name matches case-insensitively but the value comes back as written, e.g. "samesite=
    // lax" gives "lax".
    return setCookieString
        .split(";")
        .map { it.trim() }
        .find { it.startsWith("SameSite=", ignoreCase = true) }
        ?.substringAfter("=")
        ?.trim()
}
