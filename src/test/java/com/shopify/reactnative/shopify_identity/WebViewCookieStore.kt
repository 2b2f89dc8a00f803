/*
 * Keeps cookies in memory as host, name and value, and serves them to any code that calls
 * CookieManager.getInstance() while the shadow below is active. setCookie first removes any cookie
 * with the same host and name. It then stores the new one unless its Expires lies in the past, so
 * an expired value works as a delete. getCookie answers with every cookie for the URL's host in
 * insertion order. The shadow keeps one store per test and drops it when Robolectric resets
 * shadows.
 */
package com.shopify.reactnative.shopify_identity

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stand-in for the device WebView's cookie store, for the identity tests: like the WebView's, and
 * unlike Robolectric's default, a cookie set with a past Expires deletes the stored one.
 */
class WebViewCookieStore : CookieManager() {
  private data class Cookie(val host: String, val name: String, val value: String)

  private val cookies = mutableListOf<Cookie>()

  /**
   * Only the host is compared, so scheme, port and path play no part. A string with no parsable
   * host is used whole as its own key.
   */
  private fun host(url: String) = Uri.parse(url).host ?: url

  @Synchronized
  override fun setCookie(url: String, value: String) {
    // Only the text before the first ';' names the cookie, trimmed: "sid = x; Path=/" gives name
    // "sid" and value "x". That text must contain '=', or the split yields one element and
    // destructuring throws.
    val (name, cookieValue) = value.substringBefore(";").split("=", limit = 2).map { it.trim() }
    cookies.removeAll { it.host == host(url) && it.name == name }
    // The Expires attribute is matched without regard to case. Its date must fit this pattern with
    // English day and month names, or parse throws.
    val expires = value.split(";").map { it.trim() }.firstOrNull { it.startsWith("Expires=", ignoreCase = true) }
      ?.let { SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(it.substringAfter("=")) }
    // A cookie with no Expires, or one later than now, is kept. One at or before now only leaves
    // the removal above in effect.
    if (expires == null || expires.after(Date())) cookies += Cookie(host(url), name, cookieValue)
  }

  /**
   * The callback is told true at once, after the store has already changed.
   */
  override fun setCookie(url: String, value: String, callback: ValueCallback<Boolean>?) {
    setCookie(url, value)
    callback?.onReceiveValue(true)
  }

  /**
   * With no cookie for the host, the joined text is empty and null is returned instead.
   */
  @Synchronized
  override fun getCookie(url: String): String? =
    cookies.filter { it.host == host(url) }.joinToString("; ") { "${it.name}=${it.value}" }.ifEmpty { null }

  override fun getCookie(url: String, privateBrowsing: Boolean): String? = getCookie(url)

  @Synchronized
  override fun removeAllCookies(callback: ValueCallback<Boolean>?) {
    cookies.clear()
    callback?.onReceiveValue(true)
  }

  override fun removeAllCookie() = removeAllCookies(null)

  @Synchronized
  override fun hasCookies(): Boolean = cookies.isNotEmpty()

  override fun hasCookies(privateBrowsing: Boolean): Boolean = hasCookies()

  /**
   * The argument is ignored, and acceptCookie always reports true, so cookies are never refused.
   */
  override fun setAcceptCookie(accept: Boolean) {}

  override fun acceptCookie(): Boolean = true

  override fun flush() {}

  override fun setAcceptThirdPartyCookies(webview: WebView?, accept: Boolean) = throw UnsupportedOperationException()

  override fun acceptThirdPartyCookies(webview: WebView?): Boolean = throw UnsupportedOperationException()

  override fun removeSessionCookie() = throw UnsupportedOperationException()

  override fun removeSessionCookies(callback: ValueCallback<Boolean>?) = throw UnsupportedOperationException()

  override fun removeExpiredCookie() = throw UnsupportedOperationException()

  override fun allowFileSchemeCookiesImpl(): Boolean = false

  override fun setAcceptFileSchemeCookiesImpl(accept: Boolean) = throw UnsupportedOperationException()
}

@Implements(CookieManager::class)
class ShadowWebViewCookieStore {
  companion object {
    /**
     * One store is made on the first getInstance call and shared by every later call in the same
     * test.
     */
    private var store: WebViewCookieStore? = null

    @JvmStatic
    @Implementation
    fun getInstance(): CookieManager = store ?: WebViewCookieStore().also { store = it }

    /**
     * Robolectric calls this between tests, so each test starts with no store and therefore no
     * cookies.
     */
    @JvmStatic
    @Resetter
    fun reset() {
      store = null
    }
  }
}
