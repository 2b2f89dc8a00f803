/*
 * Checks the module that stores values set from JS, the shop API host and the business context,
 * for provider classes to read. It also checks that native token requests become onTokenRequested
 * events and complete when JS calls resolveToken with the matching request id. Requests are
 * started on an Unconfined dispatcher, so each event is sent before the test reads it.
 * Invalidating the current module fails pending and later requests; invalidating an older module
 * that has been replaced does not.
 */
package com.shopify.banking.modules

import androidx.test.core.app.ApplicationProvider
import com.shopify.banking.foundation.graphql.BankingBusiness
import com.shopify.banking.foundation.nativebridge.NativeBridgeAuthProvider
import com.shopify.banking.foundation.nativebridge.NativeBridgeBusinessProvider
import com.shopify.banking.foundation.nativebridge.NativeBridgeCoordinator
import com.shopify.banking.foundation.nativebridge.NativeBridgeException
import com.shopify.banking.foundation.nativebridge.NativeBridgeShopHostProvider
import com.shopify.testing.JsSideContext
import com.shopify.testing.appModule
import com.shopify.testing.subscribeToEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeBridgeModuleTest {
  private val js = JsSideContext(ApplicationProvider.getApplicationContext())

  /** The module as React Native registers it (BalanceReactPackage), taken by name. */
  private fun nativeBridge(): NativeBridgeModule {
    // Any earlier registration under the same name is removed first, so getNativeModule returns
    // the new instance.
    js.modules.removeAll { it.name == "NativeBridge" }
    js.modules += js.appModule<NativeBridgeModule>("NativeBridge")
    return js.getNativeModule("NativeBridge") as NativeBridgeModule
  }

  private fun requestToken(forceRefresh: Boolean) =
    CoroutineScope(Dispatchers.Unconfined).async { NativeBridgeCoordinator.requestToken(forceRefresh) }

  @Test
  fun hostBusinessContextAndTokenRequestsGoThroughTheJsSide() {
    val module = nativeBridge()
    val events = subscribeToEvents(module)

    module.setShopApiHost("shop.example.com")
    assertEquals("shop.example.com", NativeBridgeShopHostProvider().currentShopApiHost())
    // Setting an empty host reads back as null, not as an empty string.
    module.setShopApiHost("")
    assertNull(NativeBridgeShopHostProvider().currentShopApiHost())
    // The arguments are UUID, id and name, in that order, matching the BankingBusiness
    // constructor.
    module.setBusinessContext("uuid-1", "42", "Snowdevil")
    assertEquals(BankingBusiness("uuid-1", "42", "Snowdevil"), NativeBridgeBusinessProvider().currentBusiness())
    module.clearBusinessContext()
    assertNull(NativeBridgeBusinessProvider().currentBusiness())

    // The payload check below shows that refreshedAuthToken asks for a forced refresh.
    val token = CoroutineScope(Dispatchers.Unconfined).async { NativeBridgeAuthProvider().refreshedAuthToken() }
    val (name, payload) = events.single()
    assertEquals("onTokenRequested", name)
    assertTrue(payload!!.getBoolean("forceRefresh"))
    // An empty error string means success, so the token string becomes the result.
    module.resolveToken(payload.getString("requestId")!!, "token-1", "")
    assertEquals("token-1", runBlocking { token.await() })
  }

  @Test
  fun tokenRequestsFailOnAJsErrorAndOnTeardownOfTheCurrentModuleOnly() {
    val old = nativeBridge()
    val module = nativeBridge()
    val events = subscribeToEvents(module)

    val refused = requestToken(false)
    // A non-empty error string fails the request, and that string becomes the exception message.
    module.resolveToken(events.last().second!!.getString("requestId")!!, "", "session expired")
    val error = assertThrows(NativeBridgeException::class.java) { runBlocking { refused.await() } }
    assertEquals("session expired", error.message)

    // A module replaced by a newer one leaves the newer one's handler in place.
    old.invalidate()
    val pending = requestToken(false)
    // Two events means the new request reached the current module's handler: one for the refused
    // request and one for this one.
    assertEquals(2, events.size)
    module.invalidate()
    // Invalidating the current module fails the request that was still waiting.
    assertThrows(NativeBridgeException::class.java) { runBlocking { pending.await() } }
    // Requests made after invalidation fail as well, rather than waiting forever.
    assertThrows(NativeBridgeException::class.java) { runBlocking { requestToken(false).await() } }
  }
}
