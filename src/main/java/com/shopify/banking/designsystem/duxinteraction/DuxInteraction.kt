package com.shopify.banking.designsystem.duxinteraction

// Interaction passed to the handler registered with DuxInteractionCoordinator
data class DuxInteraction(
    val trackingName: String,
    val componentType: DuxComponentType,
    val interactionType: DuxInteractionType,
    val componentValue: String
)
