/*
 * Bundles the capture screen's five user-action callbacks into one value that views can receive.
 */
package com.shopify.banking.domains.documentCapture.views

internal data class DocumentCaptureActions(
    val onCancel: () -> Unit,
    val onCapture: () -> Unit,
    val onToggleFlash: () -> Unit,
    val onRetake: () -> Unit,
    val onUsePhoto: () -> Unit,
)
