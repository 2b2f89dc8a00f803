/*
 * Tracks the torch request from the user separately from what the hardware reports, and each
 * change returns a new copy.
 */
package com.shopify.banking.domains.documentCapture.models

data class DocumentCaptureTorchState(
    val isRequested: Boolean = false,
    val isHardwareOn: Boolean = false
) {
    /**
     * Shown as on only when both agree.
     */
    val isSelected: Boolean
        get() = isRequested && isHardwareOn

    /**
     * True when the user wants the light but the hardware is off, for example after the camera
     * restarts.
     */
    val shouldRestoreHardwareOnStart: Boolean
        get() = isRequested && !isHardwareOn

    /**
     * Turning the light off also marks the hardware off. Turning it on keeps the hardware flag
     * until the hardware reports.
     */
    fun withUserRequest(requested: Boolean): DocumentCaptureTorchState = copy(
        isRequested = requested,
        isHardwareOn = if (requested) isHardwareOn else false
    )

    fun withHardwareState(
        isOn: Boolean,
        preservingRequest: Boolean
    ): DocumentCaptureTorchState = copy(
        isRequested = when {
            isOn -> true
            preservingRequest -> isRequested
            else -> false
        },
        isHardwareOn = isOn
    )
}
