/*
 * Describes one captured image: its file path, pixel size, byte size and file type.
 */
package com.shopify.banking.domains.documentCapture.models

data class DocumentCaptureCameraCapture(
  val imagePath: String,
  val width: Int,
  val height: Int,
  val fileSize: Int,
  val fileType: String,
)
