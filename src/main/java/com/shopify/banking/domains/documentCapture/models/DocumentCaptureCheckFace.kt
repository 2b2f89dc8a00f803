/*
 * Maps check faces to the image-type strings in DocumentCaptureContract and back again.
 */
package com.shopify.banking.domains.documentCapture.models

enum class DocumentCaptureCheckFace {
  Front,
  Back,
  ;

  val imageType: String
    get() = when (this) {
      Front -> DocumentCaptureContract.CHECK_FRONT
      Back -> DocumentCaptureContract.CHECK_BACK
    }

  companion object {
    /**
     * Any string other than CHECK_BACK gives Front, so id_document and unknown values both become
     * Front.
     */
    fun from(imageType: String): DocumentCaptureCheckFace = when (imageType) {
      DocumentCaptureContract.CHECK_BACK -> Back
      else -> Front
    }
  }
}
