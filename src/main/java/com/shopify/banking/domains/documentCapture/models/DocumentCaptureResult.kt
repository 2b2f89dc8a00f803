/*
 * Gives the outcome of a capture: a finished image list, a review pause, or an unrequested capture
 * handed back.
 */
package com.shopify.banking.domains.documentCapture.models

sealed interface DocumentCaptureResult {
    data class Completed(val images: List<DocumentCaptureImagePayload>) : DocumentCaptureResult
    data object ReviewRequired : DocumentCaptureResult
    data class Discarded(val image: DocumentCaptureImagePayload) : DocumentCaptureResult
}
