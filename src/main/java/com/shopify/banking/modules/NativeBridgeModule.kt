/*
 * Connects the native bridge coordinator to JavaScript. Token requests are emitted to JavaScript
 * with a requestId. The matching answer returns through resolveToken under the same id. Host and
 * business-context setters are forwarded to the coordinator unchanged. Construction registers the
 * token handler and this module as the bridge owner. invalidate unregisters them.
 */
package com.shopify.banking.modules

import com.facebook.fbreact.specs.NativeBridgeSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.shopify.banking.foundation.nativebridge.NativeBridgeCoordinator

@ReactModule(name = NativeBridgeModule.NAME)
class NativeBridgeModule(reactContext: ReactApplicationContext) :
    NativeBridgeSpec(reactContext) {
    @Volatile private var isInvalidated = false

    private val tokenRequestHandler: (String, Boolean) -> Unit = { requestId, forceRefresh ->
        emitWhileActive {
            emitOnTokenRequested(
                Arguments.createMap().apply {
                    putString("requestId", requestId)
                    putBoolean("forceRefresh", forceRefresh)
                }
            )
        }
    }

    init {
        NativeBridgeCoordinator.setTokenRequestHandler(tokenRequestHandler)
        // The module registers itself as owner, and invalidate passes the same instance to
        // clearBridgeHandlers.
        NativeBridgeCoordinator.setBridgeOwner(this)
    }

    override fun invalidate() {
        isInvalidated = true
        // Waiting requests are failed only when clearBridgeHandlers returns true for this
        // instance. Otherwise they are left to the coordinator.
        if (NativeBridgeCoordinator.clearBridgeHandlers(this)) {
            NativeBridgeCoordinator.failPendingRequests()
        }
        super.invalidate()
    }

    private fun emitWhileActive(emit: () -> Unit) {
        if (!isInvalidated && mEventEmitterCallback != null) {
            emit()
        }
    }

    /**
     * Either token or error carries the result. The coordinator uses requestId to match it with
     * the request emitted by tokenRequestHandler.
     */
    override fun resolveToken(requestId: String, token: String, error: String) {
        NativeBridgeCoordinator.resolveToken(requestId, token, error)
    }

    override fun setShopApiHost(host: String) {
        NativeBridgeCoordinator.setShopApiHost(host)
    }

    override fun setBusinessContext(publicUuid: String, businessId: String, name: String) {
        NativeBridgeCoordinator.setBusinessContext(publicUuid, businessId, name)
    }

    override fun clearBusinessContext() {
        NativeBridgeCoordinator.clearBusinessContext()
    }

    companion object {
        const val NAME = "NativeBridge"
    }
}
