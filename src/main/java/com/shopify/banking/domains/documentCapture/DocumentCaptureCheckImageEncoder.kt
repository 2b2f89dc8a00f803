/*
 * Shrinks a captured image file until it fits under MAX_BYTE_SIZE as a JPEG, then returns the
 * capture with updated dimensions, size and type. encode decodes the file once with a software
 * allocator, already scaled so its longest side is at most 2,560 pixels. A file already within the
 * limit whose bytes start like a JPEG is kept unchanged. Otherwise the private Bitmap.encode tries
 * each quality at one size, then shrinks the size and retries, and the result overwrites the
 * original file.
 */
package com.shopify.banking.domains.documentCapture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Rect
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCameraCapture
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal object DocumentCaptureCheckImageEncoder {
    const val MAX_BYTE_SIZE = 2_000_000

    /**
     * Tried in this order at each size, highest first, so the first result under the limit keeps
     * the best quality reached at that size.
     */
    private val qualities = listOf(92, 86, 80, 74, 70)

    private const val STARTING_MAX_PIXEL_DIMENSION = 2_560
    private const val FALLBACK_DIMENSION_SCALE = 0.85f

    fun encode(capture: DocumentCaptureCameraCapture): DocumentCaptureCameraCapture {
        val imageFile = File(capture.imagePath)
        val fileData =
            if (imageFile.length() <= MAX_BYTE_SIZE) imageFile.readBytes() else null
        var pixelDimensions = capture.width to capture.height

        val decodedBitmap =
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(imageFile)) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE

                // Records the source size, not the target size, so a JPEG kept unchanged reports
                // its real pixel dimensions.
                pixelDimensions = info.size.width to info.size.height

                val (targetWidth, targetHeight) = documentCaptureScaledDimensions(
                    width = info.size.width,
                    height = info.size.height,
                    maxDimension = STARTING_MAX_PIXEL_DIMENSION,
                )

                // Decoding at reduced size saves memory, and Bitmap.encode then starts from this
                // already-limited bitmap.
                decoder.setTargetSize(targetWidth, targetHeight)
            }

        if (fileData != null && fileData.isJpeg()) {
            // The decoded pixels aren't needed when the file is kept, so the bitmap is freed at
            // once.
            decodedBitmap.recycle()
            return capture.copy(
                width = pixelDimensions.first,
                height = pixelDimensions.second,
                fileSize = fileData.size,
                fileType = "image/jpeg",
            )
        }

        val encodedImage = try {
            decodedBitmap.encode()
        } finally {
            // Recycled even when encoding throws, such as when no size fits.
            decodedBitmap.recycle()
        }

        // Overwrites the capture's own file, so the returned copy describes the re-encoded JPEG at
        // the same path.
        imageFile.writeBytes(encodedImage.data)
        return capture.copy(
            width = encodedImage.width,
            height = encodedImage.height,
            fileSize = encodedImage.data.size,
            fileType = "image/jpeg",
        )
    }

    private fun Bitmap.encode(): EncodedImage {
        var maxDimension = min(
            max(width, height),
            STARTING_MAX_PIXEL_DIMENSION,
        ).toFloat()

        // Each pass resizes, then tries every quality; the loop ends by returning or once the
        // dimension drops below one pixel.
        while (maxDimension >= 1f) {
            val resizedBitmap = resize(maxDimension = maxDimension.toInt())
            var lastEncodedSize: Int? = null

            for (quality in qualities) {
                val encodedData = ByteArrayOutputStream().use { outputStream ->
                    check(resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream))
                    outputStream.toByteArray()
                }

                if (encodedData.size <= MAX_BYTE_SIZE) {
                    val encodedImage = EncodedImage(
                        data = encodedData,
                        width = resizedBitmap.width,
                        height = resizedBitmap.height,
                    )

                    // The caller recycles the source bitmap, so only a separate resized copy is
                    // freed here.
                    if (resizedBitmap !== this) {
                        resizedBitmap.recycle()
                    }

                    return encodedImage
                }

                // The last value kept is the size at the lowest quality, which drives the next
                // shrink.
                lastEncodedSize = encodedData.size
            }

            if (resizedBitmap !== this) {
                resizedBitmap.recycle()
            }

            // Example: at 2,560 with a last size of 4,000,000 bytes, sqrt(0.5) × 0.95 ≈ 0.672 is
            // below 0.85, so the next dimension is about 1,719.
            val nextDimension = floor(maxDimension * nextDimensionScale(lastEncodedSize)).toFloat()
            // Falls back to a one-pixel step if scaling does not lower the value.
            if (nextDimension < maxDimension) {
                maxDimension = nextDimension
            } else {
                maxDimension -= 1f
            }
        }

        error("Unable to encode captured image")
    }

    private fun nextDimensionScale(encodedSize: Int?): Float {
        // Without an over-limit size to compare against, the fixed 0.85 step applies.
        if (encodedSize == null || encodedSize <= MAX_BYTE_SIZE) {
            return FALLBACK_DIMENSION_SCALE
        }

        // Pixel count, and roughly byte size, grows with the square of the dimension, hence the
        // square root; the 0.95 margin aims below the limit, and the result never exceeds 0.85.
        return min(
            FALLBACK_DIMENSION_SCALE,
            sqrt(MAX_BYTE_SIZE.toFloat() / encodedSize.toFloat()) * 0.95f,
        )
    }

    private fun Bitmap.resize(maxDimension: Int): Bitmap {
        val currentMaxDimension = max(width, height)
        // Never scales up; a bitmap already within maxDimension is copied at its own size.
        val scale = if (currentMaxDimension <= maxDimension) {
            1f
        } else {
            maxDimension.toFloat() / currentMaxDimension.toFloat()
        }

        // max(1, …) keeps each side at least one pixel for very thin images.
        val targetWidth = max(1, floor(width * scale).toInt())
        val targetHeight = max(1, floor(height * scale).toInt())
        val targetBitmap = Bitmap.createBitmap(
            targetWidth,
            targetHeight,
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(targetBitmap)
        // The white fill under the drawn bitmap replaces transparency, which JPEG can't store.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(
            this,
            null,
            Rect(0, 0, targetWidth, targetHeight),
            null,
        )
        return targetBitmap
    }

    private fun ByteArray.isJpeg(): Boolean {
        // Checks only the two-byte JPEG start-of-image marker, not the whole file.
        return size >= 2 &&
            this[0] == 0xFF.toByte() &&
            this[1] == 0xD8.toByte()
    }

    private data class EncodedImage(
        val data: ByteArray,
        val width: Int,
        val height: Int,
    )
}
