/*
 * Clears the Android WebView's cookie store and fills it with a new set of cookies, turning
 * CookieManager's callback API into suspend functions. Each method runs its CookieManager calls on
 * the main dispatcher, waits on CompletableDeferreds that the callbacks complete, and then flushes
 * the store to persistent storage. syncAllCookies launches clearAllCookies before it writes any
 * new cookie.
 */
package com.shopify.reactnative.shopify_identity.webview

import android.webkit.CookieManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebviewCookieSyncer(
    private val webviewCookieManager: CookieManager
) {

    suspend fun syncAllCookies(cookiesByUrl: Map<String, List<String>>) {
        webviewCookieManager.setAcceptCookie(true)

        // One latch per cookie, completed once the WebView has stored it
        val cookieLatchesByUrl = cookiesByUrl.mapValues { entry ->
            entry.value.map { CompletableDeferred<Unit>() }
        }

        // The launched coroutine is never joined, so the caller learns it has finished only when
        // every setCookie callback has completed its latch.
        CoroutineScope(Dispatchers.Main).launch {
            clearAllCookies()

            cookiesByUrl.forEach { (url, cookies) ->
                val deferredList = cookieLatchesByUrl[url]!!
                // The index ties each callback to the latch at the same position in that URL's
                // list, so the second cookie of a URL completes deferredList[1].
                cookies.forEachIndexed { index, cookie ->
                    webviewCookieManager.setCookie(
                        url,
                        cookie
                    ) { deferredList.get(index).complete(Unit) }
                }
            }
        }

        // An empty map yields no latches, so this returns at once without waiting for the clear
        // launched above.
        cookieLatchesByUrl.values.flatten().awaitAll()
        withContext(Dispatchers.Main) {
            webviewCookieManager.flush()
        }
    }

    suspend fun clearAllCookies() {
        val webviewDeferred = CompletableDeferred<Unit>()
        CoroutineScope(Dispatchers.Main).launch {
            webviewCookieManager.removeAllCookies {
                webviewDeferred.complete(Unit)
            }
        }
        webviewDeferred.await()
        withContext(Dispatchers.Main) {
            webviewCookieManager.flush()
        }
    }

    suspend fun clearDomainCookies(domain: String) {
        withContext(Dispatchers.Main) {
            // getCookie returns a header such as "a=1; b=2", which gives the names a and b after
            // trimming; a null result means there is nothing to expire.
            val cookies = webviewCookieManager.getCookie(domain)
            // Expire each cookie of the domain by overwriting it with a past date
            cookies?.split(";")
                ?.forEach { cookie ->
                    val cookieName = cookie.split("=")[0].trim()
                    webviewCookieManager.setCookie(
                        domain,
                        "$cookieName=; Expires=Wed, 31 Dec 1977 23:59:59 GMT"
                    )
                }
            webviewCookieManager.flush()
        }
    }

}
