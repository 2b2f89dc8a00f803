/*
 * Bundles the document capture flow step, image type, copy, a status message with its critical
 * flag, and camera-ready, capture-in-flight and flash flags into one immutable value.
 */
package com.shopify.banking.domains.documentCapture.views

import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCopy
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureFlowStep

data class DocumentCaptureViewState(
    val step: DocumentCaptureFlowStep,
    val imageType: String,
    val copy: DocumentCaptureCopy,
    val statusMessage: String,
    val isStatusCritical: Boolean,
    val isCameraReady: Boolean,
    val isCaptureInFlight: Boolean,
    val isFlashSelected: Boolean,
)
