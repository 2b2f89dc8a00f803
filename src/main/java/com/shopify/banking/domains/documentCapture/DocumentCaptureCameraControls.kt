/*
 * Holds two flags: whether the camera is ready and whether flash shows selected.
 */
package com.shopify.banking.domains.documentCapture

internal data class DocumentCaptureCameraControls(
    val isCameraReady: Boolean,
    val isFlashSelected: Boolean,
)
