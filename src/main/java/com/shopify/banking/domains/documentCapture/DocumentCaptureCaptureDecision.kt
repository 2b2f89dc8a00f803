/*
 * Declares an enum with three values: Start, Ignore and Reject.
 */
package com.shopify.banking.domains.documentCapture

internal enum class DocumentCaptureCaptureDecision { Start, Ignore, Reject }
