package com.shopify.reactnative.shopify_identity.webview

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie store for authentication cookies.
 * Stores all cookies returned from server responses.
 */
internal class IdentityCookieJar : CookieJar {
    /**
     * Guarded by this object's monitor, like sameSiteMap; every access below synchronizes on this.
     */
    private val cookies = mutableListOf<Cookie>()
    /**
     * Keyed by "name@domain" with no path, so cookies differing only in path share one SameSite
     * value.
     */
    private val sameSiteMap = mutableMapOf<String, String>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(this) {
            for (cookie in cookies) {
                // Replace any stored cookie with the same name, domain and path
                this.cookies.removeAll {
                    it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path
                }
                this.cookies.add(cookie)
            }
        }
    }

    /**
     * Returns a filtered copy, so callers never hold the live list.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        synchronized(this) { cookies.filter { it.matches(url) } }

    fun allCookies(): List<Cookie> = synchronized(this) { cookies.toList() }

    /**
     * Clears SameSite values too, so none carry over into the next redirect run.
     */
    fun clear() {
        synchronized(this) {
            cookies.clear()
            sameSiteMap.clear()
        }
    }

    /**
     * Store the SameSite attribute value (e.g., "None", "Lax", "Strict") of a cookie
     * for SameSite preservation when syncing to the WebView.
     */
    fun setSameSite(cookieName: String, domain: String, value: String) {
        synchronized(this) {
            sameSiteMap[sameSiteKey(cookieName, domain)] = value
        }
    }

    fun getSameSite(cookieName: String, domain: String): String? {
        return synchronized(this) {
            sameSiteMap[sameSiteKey(cookieName, domain)]
        }
    }

    private fun sameSiteKey(cookieName: String, domain: String): String = "$cookieName@$domain"
}
