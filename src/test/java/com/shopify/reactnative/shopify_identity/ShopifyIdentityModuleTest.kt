/*
 * Tests ShopifyIdentityModule's redirect following, WebView cookies, proof-of-possession keys,
 * fallback storage and block store tokens. Each bridge call goes through call, which creates a
 * PromiseResult, runs the call and then lets the main looper run until the promise settles;
 * IdentityLoginTest in this package also uses await. Cookies go through the CookieManager under
 * ShadowWebViewCookieStore, redirects are served by a MockWebServer, and key signatures are
 * checked with the JDK's RSA classes. The block store test depends on call order, since eviction
 * follows the save time of each refresh token.
 */
package com.shopify.reactnative.shopify_identity

import com.shopify.testing.appModule
import android.app.Application
import android.content.Context
import android.os.Looper
import com.shopify.testing.awaitMainLooper
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.shopify.testing.JsSideContext
import com.shopify.testing.PromiseResult
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Lets the main looper run until the promise settles, as the app's main thread would. */
internal fun PromiseResult.await(): PromiseResult = also { awaitMainLooper { settled } }

/**
 * The runner's own PromiseResult is passed in, so the block can use its promise; returns it once
 * settled.
 */
internal fun call(block: (PromiseResult) -> Unit): PromiseResult = PromiseResult().also { block(it) }.await()

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewCookieStore::class])
class ShopifyIdentityModuleTest {
  private val app: Application = ApplicationProvider.getApplicationContext()
  private val js = JsSideContext(app)
  private val module = js.appModule<ShopifyIdentityModule>("ShopifyIdentityModule")
  private val cookies = CookieManager.getInstance()

  @Test
  fun followsRedirectsWithThePlantedCookiesAndSyncsTheWebviewCookies() {
    MockWebServer().use { server ->
      server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/admin")
        .addHeader("Set-Cookie", "session=s1; Path=/; SameSite=Lax"))
      server.enqueue(MockResponse().setBody("ok"))
      val start = server.url("/login").toString()
      val result = call {
        module.followIdentityWebviewRedirects("agent", "https://shop.test/admin", start,
          JavaOnlyArray.of("planted=p1"), JavaOnlyArray.of(server.url("/").toString()), null, it.promise)
      }
      // The first request, to /login, carries only the planted cookie.
      assertEquals("planted=p1", server.takeRequest().getHeader("Cookie"))
      // The second request, following the 302 to /admin, carries the given user agent.
      assertEquals("agent", server.takeRequest().getHeader("User-Agent"))
      val resolved = result.resolved as ReadableMap
      assertEquals("https://shop.test/admin", resolved.getString("adminURL"))
      // The resolved cookies merge the planted cookie with the one set along the way.
      assertEquals(mapOf("planted" to "p1", "session" to "s1"), resolved.getMap("cookies")!!.toHashMap())
      // Both cookies are also copied into the WebView store for the server's host.
      val webviewCookies = cookies.getCookie("https://${server.hostName}")
      assertTrue(webviewCookies, "planted=p1" in webviewCookies && "session=s1" in webviewCookies)

      // The final response must be a 200.
      server.enqueue(MockResponse().setResponseCode(500))
      val failed = call {
        module.followIdentityWebviewRedirects("agent", "https://shop.test/admin", start,
          JavaOnlyArray.of("planted=p1"), JavaOnlyArray.of(server.url("/").toString()), null, it.promise)
      }
      // The 500 is the only response left, so the first request fails and the status ends up in
      // the message.
      assertEquals("-1", failed.rejectCode)
      assertEquals("redirection_failed_500", failed.rejectMessage)
    }
  }

  @Test
  fun clearsDomainAndAllCookiesAndMigratesOnce() {
    cookies.setCookie("https://a.test", "one=1")
    cookies.setCookie("https://b.test", "two=2")
    call { module.clearDomainWebviewCookies("https://a.test", it.promise) }
    // Clearing one domain leaves the other domain's cookies alone.
    assertTrue(cookies.getCookie("https://a.test").isNullOrEmpty())
    assertEquals("two=2", cookies.getCookie("https://b.test"))
    call { module.clearAllWebviewCookies(it.promise) }
    assertFalse(cookies.hasCookies())

    val prefs = app.getSharedPreferences("shopify_identity_prefs", Context.MODE_PRIVATE)
    cookies.setCookie("https://b.test", "dup=1")
    // initialize starts the migration in the background, clearing all cookies and then setting the
    // flag in the shared preferences.
    module.initialize()
    awaitMainLooper { prefs.getBoolean("duplicate_cookie_migration_done", false) }
    assertFalse(cookies.hasCookies())
    // Done once: a later start keeps the cookies.
    cookies.setCookie("https://b.test", "kept=1")
    module.initialize()
    // The second initialize has no flag to wait on, so this gives background work time and then
    // drains the main looper before checking the cookie survived.
    Thread.sleep(100)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("kept=1", cookies.getCookie("https://b.test"))
  }

  @Test
  fun proofOfPossessionKeysSignVerifiablyAndAreReplacedOrDeleted() {
    val first = call { module.generateProofOfPossessionKeys("kid", "group", false, it.promise) }.resolved as ReadableMap
    assertTrue(first.getBoolean("created"))
    // AQAB is 65537 in base64url, the usual RSA public exponent.
    assertEquals("AQAB", first.getMap("keyComponents")!!.getString("publicExponent"))
    val pem = first.getString("publicKeyPem")!!
    val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(
      Base64.getDecoder().decode(pem.removePrefix("-----BEGIN PUBLIC KEY-----\r\n").removeSuffix("\r\n-----END PUBLIC KEY-----"))))

    val signature = call { module.signWithProofOfPossessionKey("kid", "group", "message", it.promise) }.resolved as String
    assertTrue(Signature.getInstance("SHA256withRSA").run {
      // Verifies the signature over the UTF-8 bytes of message with the public key from the PEM.
      initVerify(publicKey); update("message".toByteArray()); verify(Base64.getDecoder().decode(signature))
    })

    val again = call { module.generateProofOfPossessionKeys("kid", "group", false, it.promise) }.resolved as ReadableMap
    // Without replacement an existing key is kept: created is false and the PEM is unchanged.
    assertFalse(again.getBoolean("created"))
    assertEquals(pem, again.getString("publicKeyPem"))
    // With replacement a new key is made even though one exists.
    val replaced = call { module.generateProofOfPossessionKeys("kid", "group", true, it.promise) }.resolved as ReadableMap
    assertTrue(replaced.getBoolean("created"))
    assertNotEquals(pem, replaced.getString("publicKeyPem"))

    call { module.deleteProofOfPossessionKeys("kid", it.promise) }
    val afterDelete = call { module.generateProofOfPossessionKeys("kid", "group", false, it.promise) }.resolved as ReadableMap
    // After deletion the key is made again, so created is true.
    assertTrue(afterDelete.getBoolean("created"))
  }

  @Test
  fun fallbackStorageSetsGetsAndRemoves() {
    call { module.fallbackStorageSetStringAndroid("k", "v", it.promise) }
    assertEquals("v", call { module.fallbackStorageGetStringAndroid("k", it.promise) }.resolved)
    call { module.fallbackStorageRemoveStringAndroid("k", it.promise) }
    // After removal the lookup resolves null instead of rejecting.
    assertNull(call { module.fallbackStorageGetStringAndroid("k", it.promise) }.resolved)
  }

  @Test
  fun blockStoreSavesReadsListsAndRemovesTokens() {
    // Tokens are stored per UUID; listing returns each UUID that has tokens.
    call { module.saveBlockStoreTokensAndroid("u1", "id|1", "refresh|x", it.promise) }
    val tokens = call { module.getBlockStoreTokensForIdAndroid("u1", it.promise) }.resolved as ReadableMap
    assertEquals(mapOf("idToken" to "id|1", "refreshToken" to "refresh|x"), tokens.toHashMap())
    assertEquals(listOf("u1"), uuids())
    call { module.removeBlockStoreAccountAndroid("u1", it.promise) }
    assertNull(call { module.getBlockStoreTokensForIdAndroid("u1", it.promise) }.resolved)
    assertEquals(emptyList<String>(), uuids())
  }

  @Test
  fun blockStoreRejectsOversizedOrEmptySavesAndEvictsTheOldestPastEightAccounts() {
    // An id token of 4097 bytes is rejected with -1.
    val tooLarge = call { module.saveBlockStoreTokensAndroid("u", "x".repeat(4097), null, it.promise) }
    assertEquals("-1", tooLarge.rejectCode)
    // The refresh token carries "|" and a 13-digit time, so 4082 bytes is the most that fits.
    assertTrue(call { module.saveBlockStoreTokensAndroid("u", null, "r".repeat(4083), it.promise) }.isRejected)
    // A save with no tokens at all is rejected, and none of the rejected saves stored anything.
    assertTrue(call { module.saveBlockStoreTokensAndroid("u", null, null, it.promise) }.isRejected)
    assertEquals(emptyList<String>(), uuids())
    // 4082 + 1 + 13 = 4096 bytes, so this save goes through.
    call { module.saveBlockStoreTokensAndroid("u", null, "r".repeat(4082), it.promise) }
    call { module.removeBlockStoreAccountAndroid("u", it.promise) }

    for (i in 1..8) {
      call { module.saveBlockStoreTokensAndroid("u$i", "id$i", "refresh$i", it.promise) }
      // The pause gives each refresh token its own millisecond time, so the oldest one is well
      // defined.
      Thread.sleep(2)
    }
    // Updating a stored account evicts nothing; a ninth account evicts the oldest refresh.
    call { module.saveBlockStoreTokensAndroid("u2", "id2b", null, it.promise) }
    assertEquals((1..8).map { "u$it" }.toSet(), uuids().toSet())
    call { module.saveBlockStoreTokensAndroid("u9", "id9", "refresh9", it.promise) }
    // u9 evicts u1, leaving u2 to u9.
    assertEquals((2..9).map { "u$it" }.toSet(), uuids().toSet())
  }

  // Resolves the stored account UUIDs, in whatever order the module returns them; the tests
  // compare as sets except for single entries.
  private fun uuids(): List<String> =
    (call { module.getBlockStoreAccountUUIDsAndroid(it.promise) }.resolved as com.facebook.react.bridge.ReadableArray)
      .toArrayList().map { it as String }
}
