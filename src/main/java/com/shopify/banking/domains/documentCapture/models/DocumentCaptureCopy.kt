/*
 * Holds the display strings for the capture screens and picks a title or help text from an
 * image-type string. Both pickers match against DocumentCaptureContract constants and fall back to
 * the front-face text.
 */
package com.shopify.banking.domains.documentCapture.models

data class DocumentCaptureCopy(
  val titleFront: String,
  val titleBack: String,
  val titleIdDocument: String,
  val close: String,
  val shutter: String,
  val flash: String,
  val retake: String,
  val usePhoto: String,
  val flipInstruction: String,
  val imagePreviewFront: String,
  val imagePreviewBack: String,
  val helpTextFront: String,
  val helpTextBack: String,
  val cameraPermissionDenied: String,
  val cameraPermissionUnknown: String,
  val noCamera: String,
  val cameraUnavailable: String,
  val cameraNotReady: String,
  val torchUnavailable: String,
  val captureEncodingFailed: String,
) {
  /**
   * Any unrecognized imageType, and check_front itself, gets titleFront.
   */
  fun title(imageType: String): String = when (imageType) {
    DocumentCaptureContract.CHECK_BACK -> titleBack
    DocumentCaptureContract.ID_DOCUMENT -> titleIdDocument
    else -> titleFront
  }

  /**
   * There is no id-document branch here, so id_document gets helpTextFront, unlike title(), which
   * has its own branch.
   */
  fun helpText(imageType: String): String = when (imageType) {
    DocumentCaptureContract.CHECK_BACK -> helpTextBack
    else -> helpTextFront
  }
}
