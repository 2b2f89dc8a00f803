/*
 * Names the three screens the capture flow moves between: camera, image review and back-of-check
 * instructions.
 */
package com.shopify.banking.domains.documentCapture.models

sealed interface DocumentCaptureFlowStep {
    data object Camera : DocumentCaptureFlowStep
    data class Review(val state: DocumentCaptureReviewState) : DocumentCaptureFlowStep
    data object BackInstructions : DocumentCaptureFlowStep
}
