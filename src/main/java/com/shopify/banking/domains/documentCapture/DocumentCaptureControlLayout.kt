/*
 * Holds the computed scale factors, frames and sizes for the capture screen's guide, title, close
 * button, bottom bar, shutter and flash, with border widths and fill sizes kept apart from frames.
 */
package com.shopify.banking.domains.documentCapture

internal data class DocumentCaptureControlLayout(
    val xScale: Float,
    val yScale: Float,
    val controlScale: Float,
    val guideFrame: DocumentCaptureRect,
    val guideBorderWidth: Float,
    val titleFrame: DocumentCaptureRect,
    val closeFrame: DocumentCaptureRect,
    val bottomBarFrame: DocumentCaptureRect,
    val shutterFrame: DocumentCaptureRect,
    val shutterFillSize: Float,
    val shutterBorderWidth: Float,
    val flashFrame: DocumentCaptureRect,
    val flashImageSize: Float,
)
