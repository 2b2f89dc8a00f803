/*
 * Holds the shared image-type and document-type strings, and reduces any image type to one of
 * three values.
 */
package com.shopify.banking.domains.documentCapture.models

object DocumentCaptureContract {
  const val CHECK_FRONT = "check_front"
  const val CHECK_BACK = "check_back"
  const val ID_DOCUMENT = "id_document"
  const val CHECK = "check"

  /**
   * Type is checked first, so ("check_back", "id_document") gives id_document, and an unknown
   * imageType with any other type gives check_front.
   */
  fun normalizedImageType(imageType: String, type: String): String = when {
    type == ID_DOCUMENT -> ID_DOCUMENT
    imageType == CHECK_BACK -> CHECK_BACK
    else -> CHECK_FRONT
  }
}
