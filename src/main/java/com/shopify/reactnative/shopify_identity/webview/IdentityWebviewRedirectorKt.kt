@file:JvmName("IdentityWebviewRedirectorKt")

package com.shopify.reactnative.shopify_identity.webview

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.Cookie

/**
 * US locale keeps day and month names in English whatever the device locale.
 */
private val expiresDateFormat by lazy {
    SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
}

/**
 * Formats a parsed [Cookie] back to a `Set-Cookie` header string.
 *
 * A pre-captured [sameSite] value (from [IdentityCookieJar.getSameSite]) can be passed
 * in to preserve it across the OkHttp → WebView boundary.
 */
internal fun Cookie.toSetCookieString(sameSite: String? = null): String {
    val sb = StringBuilder()
    sb.append("$name=$value")
    // Host-only cookies omit Domain, so the webview keeps them host-only.
    if (!hostOnly) sb.append("; Domain=$domain")
    sb.append("; Path=$path")
    if (secure) sb.append("; Secure")
    if (httpOnly) sb.append("; HttpOnly")
    if (sameSite != null) sb.append("; SameSite=$sameSite")
    // Session cookies get no Expires and stay session cookies in the webview.
    if (persistent) {
        sb.append("; Expires=${expiresDateFormat.format(Date(expiresAt))}")
    }
    return sb.toString()
}
