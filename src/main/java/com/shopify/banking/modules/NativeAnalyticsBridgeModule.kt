/*
 * Relays two kinds of native analytics events, design-system interactions and view-account-numbers
 * events, to JavaScript. Construction registers one handler with each coordinator. Each handler
 * converts its event into a map and emits it only while the module is still active. invalidate
 * marks the module inactive and hands both handlers back to their coordinators.
 */
package com.shopify.banking.modules

import com.facebook.fbreact.specs.NativeAnalyticsBridgeSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.shopify.banking.designsystem.duxinteraction.DuxInteraction
import com.shopify.banking.designsystem.duxinteraction.DuxInteractionCoordinator
import com.shopify.banking.foundation.analytics.NativeAnalyticsCoordinator
import com.shopify.banking.foundation.analytics.ViewAccountNumbersEvent

@ReactModule(name = NativeAnalyticsBridgeModule.NAME)
class NativeAnalyticsBridgeModule(reactContext: ReactApplicationContext) :
    NativeAnalyticsBridgeSpec(reactContext) {
    /**
     * Volatile, so a write made in invalidate is seen by handler calls running on any thread.
     */
    @Volatile private var isInvalidated = false

    /**
     * These handlers are held in vals, so the exact instances registered in init are the ones
     * passed to the clear calls.
     */
    private val interactionHandler: (DuxInteraction) -> Unit = { interaction ->
        emitWhileActive {
            emitOnDuxInteraction(interaction.toParams())
        }
    }

    private val viewAccountNumbersHandler: (ViewAccountNumbersEvent) -> Unit = { event ->
        emitWhileActive {
            emitOnViewAccountNumbers(event.toParams())
        }
    }

    init {
        DuxInteractionCoordinator.setInteractionHandler(interactionHandler)
        NativeAnalyticsCoordinator.setViewAccountNumbersHandler(viewAccountNumbersHandler)
    }

    override fun invalidate() {
        // The flag is set before the handlers are cleared, so a handler call that is already
        // running drops its event instead of emitting.
        isInvalidated = true
        DuxInteractionCoordinator.clearInteractionHandler(interactionHandler)
        NativeAnalyticsCoordinator.clearViewAccountNumbersHandler(viewAccountNumbersHandler)
        super.invalidate()
    }

    private fun emitWhileActive(emit: () -> Unit) {
        // The event is dropped unless the module is still valid and the spec's event emitter
        // callback has been set.
        if (!isInvalidated && mEventEmitterCallback != null) {
            emit()
        }
    }

    private fun DuxInteraction.toParams(): WritableMap =
        Arguments.createMap().apply {
            putString("trackingName", trackingName)
            putString("componentType", componentType.key)
            putString("interactionType", interactionType.key)
            putString("componentValue", componentValue)
        }

    private fun ViewAccountNumbersEvent.toParams(): WritableMap =
        Arguments.createMap().apply {
            putDouble("duration", duration)
            putString("status", status.key)
        }

  companion object {
        const val NAME = "NativeAnalyticsBridge"
    }
}
