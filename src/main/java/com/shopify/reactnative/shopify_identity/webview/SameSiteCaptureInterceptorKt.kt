@file:JvmName("SameSiteCaptureInterceptorKt")

package com.shopify.reactnative.shopify_identity.webview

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
