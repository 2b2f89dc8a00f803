package com.shopify.banking.foundation.nativebridge

import com.shopify.banking.foundation.graphql.BankingBusiness
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/** Process-wide NativeBridge coordinator. The native auth provider awaits a
 * one-shot token from the handler installed via [setTokenRequestHandler].
 * The host bridge also writes the API host via [setShopApiHost] and the
 * business context via [setBusinessContext]. */
public object NativeBridgeCoordinator {
    private val pending = ConcurrentHashMap<String, CompletableDeferred<String>>()
    @Volatile private var tokenRequestHandler: ((String, Boolean) -> Unit)? = null
    @Volatile private var business: BankingBusiness? = null
    @Volatile private var shopApiHost: String? = null

    /** Identity of the owner that last took over the bridge. Compared by
     * reference in [clearBridgeHandlers] so a stale owner's late call
     * can't clear a newer owner's token handler. */
    @Volatile private var bridgeOwner: Any? = null

    /** The handler is `(requestId, forceRefresh)` and should call
     * [resolveToken] eventually. */
    public fun setTokenRequestHandler(handler: ((String, Boolean) -> Unit)?) {
        tokenRequestHandler = handler
    }

    /** Native auth provider calls this. Returns once the host resolves the
     * matching `requestId`. */
    public suspend fun requestToken(forceRefresh: Boolean): String {
        // The handler is read once into a local, so a concurrent clearBridgeHandlers cannot null
        // it mid-call. With none registered, the call fails at once instead of suspending.
        val handler = tokenRequestHandler
            ?: throw NativeBridgeException("NativeBridge token handler not registered")
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<String>()
        // Registered before the handler runs, so a host that calls resolveToken synchronously
        // inside the handler still finds the entry.
        pending[requestId] = deferred
        return try {
            handler(requestId, forceRefresh)
            deferred.await()
        } finally {
            // Runs on success, failure and cancellation, so abandoned ids never pile up; a late
            // resolveToken then finds nothing and returns.
            pending.remove(requestId)
        }
    }

    /** Host calls this when its token request returns (or fails). A non-empty
     * [error] fails the pending request. */
    public fun resolveToken(requestId: String, token: String, error: String) {
        // Unknown or already-removed ids are ignored. Completing an already completed deferred has
        // no effect.
        val deferred = pending[requestId] ?: return
        if (error.isEmpty()) {
            deferred.complete(token)
        } else {
            deferred.completeExceptionally(NativeBridgeException(error))
        }
    }

    /** Pins the API host for the foundation transport. Empty string clears it. */
    public fun setShopApiHost(host: String) {
        this.shopApiHost = host.takeIf { it.isNotEmpty() }
    }

    /** Read via [NativeBridgeShopHostProvider]. */
    public fun currentShopApiHost(): String? = shopApiHost

    /** Host calls this to set the current business. Read back through
     * [NativeBridgeBusinessProvider]. */
    public fun setBusinessContext(publicUuid: String, businessId: String, name: String) {
        business = BankingBusiness(publicUuid = publicUuid, businessId = businessId, name = name)
    }

    /** Clears the current business context. */
    public fun clearBusinessContext() {
        business = null
    }

    /** Read by native data sources via [NativeBridgeBusinessProvider]. */
    public fun currentBusiness(): BankingBusiness? = business

    /** Marks [owner] as the one currently driving the bridge. Subsequent
     * calls to [clearBridgeHandlers] with a different identity are ignored. */
    public fun setBridgeOwner(owner: Any) {
        synchronized(this) {
            bridgeOwner = owner
        }
    }

    /** Clears bridge-scoped handlers when no new bridge has already taken
     * over. Returns `true` when this caller [owner] is still the most recent
     * registration and the handlers were cleared. */
    public fun clearBridgeHandlers(owner: Any): Boolean = synchronized(this) {
        // Compared with !==, not equals, so only the exact object last passed to setBridgeOwner
        // can clear.
        if (bridgeOwner !== owner) return false
        bridgeOwner = null
        // Only the token handler is cleared; the business context and API host stay as they were.
        tokenRequestHandler = null
        true
    }

    /** Fails in-flight [requestToken] calls so suspended callers are unblocked. */
    public fun failPendingRequests() {
        // Drain via per-key `remove` and only fail the deferred if this
        // thread actually removed the entry.
        for (requestId in pending.keys.toList()) {
            // remove returns null if requestToken's finally or another drain already took the
            // entry, so each deferred is failed at most once here.
            val deferred = pending.remove(requestId) ?: continue
            deferred.completeExceptionally(
                NativeBridgeException("NativeBridge torn down before the token request resolved")
            )
        }
    }
}
