/*
 * Holds one captured image's file path, dimensions, size and file type, tagged with the face or
 * document type it was captured for.
 */
package com.shopify.banking.domains.documentCapture.models

data class DocumentCaptureImagePayload(
    val type: String,
    val image: String,
    val width: Int,
    val height: Int,
    val fileSize: Int,
    val fileType: String
) {
    /**
     * Copies each field from a camera capture and adds the given type.
     */
    constructor(type: String, capture: DocumentCaptureCameraCapture) : this(
        type = type,
        image = capture.imagePath,
        width = capture.width,
        height = capture.height,
        fileSize = capture.fileSize,
        fileType = capture.fileType
    )

    /**
     * The map keys match the property names, and the values are the raw Int and String fields.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "type" to type,
        "image" to image,
        "width" to width,
        "height" to height,
        "fileSize" to fileSize,
        "fileType" to fileType
    )
}
