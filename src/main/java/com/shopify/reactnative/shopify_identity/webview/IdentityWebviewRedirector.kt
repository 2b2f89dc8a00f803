package com.shopify.reactnative.shopify_identity.webview

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The admin URL the webview opens next and the cookies it was given.
 */
internal data class IdentityWebviewRedirectResult(val adminUrl: String, val cookies: List<Cookie>)

/**
 * Handles frontend auth redirection: plants initial cookies into OkHttp client,
 * follows redirect chain and syncs cookies to WebView.
 */
internal class IdentityWebviewRedirector(
    private val apiClientFactory: WebviewRedirectApiClientFactory,
    private val webviewCookieSyncer: WebviewCookieSyncer,
) {
    private val cookieAwareHttpClient: OkHttpClient by lazy {
        apiClientFactory.webRepositoryOkHttpClient
    }

    /**
     * Follows frontend redirects: plant the given cookies on their domains,
     * then, copy all cookies over to the webview and return them with the admin URL.
     */
    suspend fun followIdentityWebviewRedirects(userAgent: String, authAdminUrl: String, url: String, cookies: List<String>, allowedRedirectDomains: List<String>, additionalHeaders: Map<String, String>?): IdentityWebviewRedirectResult {
        // Clearing first keeps cookies from an earlier call out of this sync.
        apiClientFactory.cookieJar.clear()
        setupOkHttpCookies(cookies, allowedRedirectDomains)
        // Must run after planting, so the first request carries the cookies, and before syncing,
        // so cookies set along the way are copied.
        followRedirectsWithOkHttp(userAgent, additionalHeaders.orEmpty(), url)
        syncOkHttpCookiesToWebview(authAdminUrl)
        return IdentityWebviewRedirectResult(authAdminUrl, apiClientFactory.cookieJar.allCookies())
    }

    /**
     * Follows redirects using OkHttp; fails unless the final response is 200.
     */
    private fun followRedirectsWithOkHttp(
        userAgent: String,
        additionalHeaders: Map<String, String>,
        url: String,
    ) {
        val request = buildWebviewRedirectorRequest(userAgent, additionalHeaders, url)
        val response = try {
            // execute() blocks the calling thread; only the final response's status is checked.
            @Suppress("BlockingMethodInNonBlockingContext")
            cookieAwareHttpClient.newCall(request).execute()
        } catch (e: Exception) {
            // The cause is dropped; callers only see the "network" reason.
            throw WebviewLoginError.RedirectionFailed("network")
        }

        val statusCode = response.code
        // The body is never read; closing releases the connection.
        response.close()

        if (statusCode != 200) {
            throw WebviewLoginError.RedirectionFailed(statusCode.toString())
        }
    }

    /**
     * Takes the cookies from the OkHttp cookie jar, formats them as Set-Cookie strings
     * grouped by domain URL and passes them to the syncer for syncing to the WebView.
     */
    private suspend fun syncOkHttpCookiesToWebview(adminUrl: String) {
        val allCookies = apiClientFactory.cookieJar.allCookies()
        // With no cookies there is nothing to log the webview in with, so this is a failure.
        if (allCookies.isEmpty()) throw WebviewLoginError.RedirectionFailed("setCookieParsing")

        val cookiesByUrl = mutableMapOf<String, MutableList<String>>()
        for (cookie in allCookies) {
            val url = "https://${cookie.domain}"
            val sameSite = apiClientFactory.cookieJar.getSameSite(cookie.name, cookie.domain)
            cookiesByUrl.getOrPut(url) { mutableListOf() }.add(cookie.toSetCookieString(sameSite))
        }
        try {
            webviewCookieSyncer.syncAllCookies(cookiesByUrl)
        } catch (e: Exception) {
            throw WebviewLoginError.RedirectionFailed("cookieSync")
        }
    }

    private fun buildWebviewRedirectorRequest(
        userAgent: String,
        additionalHeaders: Map<String, String>,
        url: String
    ): Request {
        val request = Request.Builder()
            .header("User-Agent", userAgent)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Encoding", "gzip, deflate, br")
            .header(
                "Accept-Language",
                Locale.getDefault().language
            )
        // Added last, so an extra header with the same name replaces the default set above.
        for ((name, value) in additionalHeaders) {
            request.header(name, value)
        }
        return request.url(url).build()
    }

    private fun setupOkHttpCookies(cookies: List<String>, domains: List<String>) {
        try {
            // zip stops at the shorter list, so unpaired cookies or domains are dropped.
            for ((rawCookie, domain) in cookies.zip(domains)) {
                val cookieUrl = domain.replace("://.", "://").toHttpUrl()
                // Cookies that fail to parse, or whose Domain does not match cookieUrl, are
                // skipped silently.
                val cookie = Cookie.parse(cookieUrl, rawCookie) ?: continue

                apiClientFactory.cookieJar.saveFromResponse(cookieUrl, listOf(cookie))

                // A SameSite failure is only logged; the cookie stays planted.
                try {
                    val sameSite = extractSameSite(rawCookie)
                    if (sameSite != null) {
                        apiClientFactory.cookieJar.setSameSite(
                            cookieName = cookie.name,
                            domain = cookie.domain,
                            value = sameSite,
                        )
                    }
                } catch (e: Exception) {
                    Log.e("IdentityWebviewRedirector", "Failed to parse SameSite from cookie", e)
                }
            }
        } catch (e: Exception) {
            // Any other failure, e.g. a malformed domain URL, aborts the whole setup.
            throw WebviewLoginError.RedirectionFailed("cookieParsing")
        }
    }
}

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
