/*
 * Holds one process-wide interaction handler and forwards reported interactions to it as
 * DuxInteraction values, skipping any with an empty tracking name. Setting and clearing are
 * synchronized, while reportInteraction reads the volatile field without a lock.
 */
package com.shopify.banking.designsystem.duxinteraction

object DuxInteractionCoordinator {
    @Volatile
    private var interactionHandler: ((DuxInteraction) -> Unit)? = null

    fun setInteractionHandler(handler: ((DuxInteraction) -> Unit)?) {
        synchronized(this) {
            interactionHandler = handler
        }
    }

    fun clearInteractionHandler(handler: (DuxInteraction) -> Unit) {
        synchronized(this) {
            // The identity check means that a caller clearing a handler that has since been
            // replaced leaves the newer one in place.
            if (interactionHandler === handler) {
                interactionHandler = null
            }
        }
    }

    fun reportInteraction(
        trackingName: String,
        componentType: DuxComponentType,
        interactionType: DuxInteractionType = DuxInteractionType.PRESS,
        componentValue: String? = null
    ) {
        if (trackingName.isEmpty()) return
        interactionHandler?.invoke(
            DuxInteraction(
                trackingName = trackingName,
                componentType = componentType,
                interactionType = interactionType,
                componentValue = componentValue ?: ""
            )
        )
    }
}
