package com.shopify.banking.domains.documentCapture.models

/**
 * Pairs the image under review with the face it was captured as.
 */
data class DocumentCaptureReviewState(
    val face: DocumentCaptureCheckFace,
    val image: DocumentCaptureImagePayload
)
