/*
 * Holds whether the shutter is enabled and its alpha.
 */
package com.shopify.banking.domains.documentCapture.views

internal data class DocumentCaptureShutterState(
  val enabled: Boolean,
  val alpha: Float,
)
