/*
 * Float rectangle with derived centre and right edge, used for layout frames.
 */
package com.shopify.banking.domains.documentCapture

internal data class DocumentCaptureRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
) {
    val centerX: Float get() = x + width / 2f
    val centerY: Float get() = y + height / 2f
    val maxX: Float get() = x + width
}
