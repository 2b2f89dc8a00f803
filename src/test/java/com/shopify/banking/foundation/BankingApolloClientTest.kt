/*
 * Runs BankingApolloClient against a local MockWebServer over HTTPS. Its auth, shop host and
 * business providers are fed by a NativeBridgeModule whose token requests are answered by a
 * listener acting as the JS side. Before each test the server is started with the localhost key
 * store, the JVM trust-store properties point at the same file and OkHttp's platform is reset.
 * After each test the bridge and server are stopped, the properties are restored and the platform
 * is reset again. The tests check request paths and headers, the single retry after a Bearer
 * challenge, and the failure when there is no shop host.
 */
package com.shopify.banking.foundation

import androidx.test.core.app.ApplicationProvider
import com.apollographql.apollo.exception.ApolloHttpException
import com.apollographql.apollo.exception.DefaultApolloException
import com.shopify.banking.foundation.graphql.BankingApolloClient
import com.shopify.banking.foundation.graphql.balancebankingapi.GetBusinessApyRateQuery
import com.shopify.banking.foundation.graphql.balancebankingapi.GetRewardsPercentageQuery
import com.shopify.banking.foundation.nativebridge.NativeBridgeAuthProvider
import com.shopify.banking.foundation.nativebridge.NativeBridgeBusinessProvider
import com.shopify.banking.foundation.nativebridge.NativeBridgeShopHostProvider
import com.shopify.banking.modules.NativeBridgeModule
import com.shopify.testing.JsSideContext
import com.shopify.testing.subscribeToEvents
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.internal.platform.Platform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * The shop host is a local HTTPS server on this machine; the platform trust store that the client
 * uses (the JDK's, with Conscrypt off) is pointed at its certificate (src/test/resources/graphql/localhost.p12).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BankingApolloClientTest {
  private val server = MockWebServer()
  /**
   * These are read when the test instance is built, before startServer changes them, so that
   * stopServer can put them back.
   */
  private val trustProperties = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword")
  private val savedProperties = trustProperties.associateWith { System.getProperty(it) }
  private val bridge = NativeBridgeModule(JsSideContext(ApplicationProvider.getApplicationContext()))
  /**
   * Each token request the bridge emits is recorded as a pair, whose second part is the request
   * map, and is answered at once.
   */
  private val tokenRequests = subscribeToEvents(bridge) { _, request ->
    // The JS side answers each token request: a fresh token on a forced refresh.
    val token = if (request!!.getBoolean("forceRefresh")) "fresh-token" else "cached-token"
    bridge.resolveToken(request.getString("requestId")!!, token, "")
  }
  /**
   * Lazy, so the client is first built inside a test, after startServer; the lambda supplies the
   * locale the retried request sends as Accept-Language.
   */
  private val client by lazy { BankingApolloClient(NativeBridgeAuthProvider(), NativeBridgeShopHostProvider(), NativeBridgeBusinessProvider()) { "fr-CA" } }

  @Before
  fun startServer() {
    val keyStore = javaClass.getResource("/graphql/localhost.p12")!!
    // One PKCS12 file holds the server's key and certificate, and PASSWORD opens both the store
    // and the keys.
    val keys = KeyStore.getInstance("PKCS12").apply { keyStore.openStream().use { load(it, PASSWORD) } }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers
    // false: the server does not act as a tunnelling proxy.
    server.useHttps(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory, false)
    server.start()
    System.setProperty("javax.net.ssl.trustStore", keyStore.path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
    // The host carries the server's port, which is chosen when it starts.
    bridge.setShopApiHost("localhost:${server.port}")
    // OkHttp chose its platform (Conscrypt's or the JDK's) in whichever test used it first.
    Platform.resetForTests()
  }

  @After
  fun stopServer() {
    bridge.invalidate()
    server.shutdown()
    // A property that was unset before is cleared, since System.setProperty rejects a null value.
    savedProperties.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
    // Reset again so that a later test picks its platform afresh.
    Platform.resetForTests()
  }

  @Test
  fun queriesReachTheShopWithTheBridgeTokenAndRetryOnceAfterAChallenge() {
    // In order: a Bearer challenge, the data for the retried first query, then the data for the
    // second query.
    server.enqueue(MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Bearer"))
    server.enqueue(json("""{"data":{"business":{"id":"1","publicUuid":"u-1","name":"Snowdevil","currentApyRate":{"apyRate":"3.85","accurateAsOf":"2026-12-01"}}}}"""))
    server.enqueue(json("""{"data":{"rewardsPercentage":{"regular":"1.0","highest":"2.5"}}}"""))

    val apy = runBlocking { client.query(GetBusinessApyRateQuery()) }.dataOrThrow().business!!
    val rewards = runBlocking { client.query(GetRewardsPercentageQuery()) }.dataOrThrow().rewardsPercentage

    assertEquals("3.85", apy.currentApyRate.apyRate)
    assertEquals("Snowdevil", apy.name)
    assertEquals(GetRewardsPercentageQuery.RewardsPercentage("1.0", "2.5"), rewards)
    // takeRequest returns requests in arrival order: the challenged request, its retry, then the
    // second query.
    val challenged = server.takeRequest()
    val retried = server.takeRequest()
    val second = server.takeRequest()
    assertEquals("/admin/banking/graphql?operation=GetBusinessApyRate", challenged.path)
    assertEquals("Bearer cached-token", challenged.getHeader("Authorization"))
    assertEquals("Bearer fresh-token", retried.getHeader("Authorization"))
    assertEquals("fr-CA", retried.getHeader("Accept-Language"))
    assertEquals("BalanceNativeBankingClient", retried.getHeader("User-Agent"))
    assertEquals("/admin/banking/graphql?operation=GetRewardsPercentage", second.path)
    // Token requests: cached for the first try, a forced refresh for the retry, then cached again
    // for the next query.
    assertEquals(listOf(false, true, false), tokenRequests.map { it.second!!.getBoolean("forceRefresh") })
  }

  @Test
  fun onlyAChallenged401IsRetriedAndOnlyOnce() {
    // A 401 without WWW-Authenticate is not retried, while a challenged 401 is retried once and
    // the retry's 401 is kept: 1 + 2 = 3 requests.
    server.enqueue(MockResponse().setResponseCode(401))
    server.enqueue(MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Bearer"))
    server.enqueue(MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Bearer"))

    val unchallenged = runBlocking { client.query(GetRewardsPercentageQuery()) }
    val challengedTwice = runBlocking { client.query(GetRewardsPercentageQuery()) }

    // These failures come back in the response's exception field instead of being thrown.
    assertEquals(401, (unchallenged.exception as ApolloHttpException).statusCode)
    assertEquals(401, (challengedTwice.exception as ApolloHttpException).statusCode)
    assertEquals(3, server.requestCount)
  }

  @Test
  fun noShopHostFailsBeforeAnyRequest() {
    // With the host cleared, the query must throw before anything is sent.
    bridge.setShopApiHost("")

    assertThrows(DefaultApolloException::class.java) { runBlocking { client.query(GetRewardsPercentageQuery()) } }
    assertEquals(0, server.requestCount)
  }

  /**
   * The JSON content type lets the client read the body as a GraphQL response.
   */
  private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

  private companion object {
    // Password of the localhost key store, also set as the trust-store password.
    val PASSWORD = "localhost".toCharArray()
  }
}
