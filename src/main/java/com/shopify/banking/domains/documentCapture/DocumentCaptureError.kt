package com.shopify.banking.domains.documentCapture

/**
 * The error handed to DocumentCapture's onError: the camera error's code and the message shown.
 */
data class DocumentCaptureError(
    val code: String,
    val message: String,
)
