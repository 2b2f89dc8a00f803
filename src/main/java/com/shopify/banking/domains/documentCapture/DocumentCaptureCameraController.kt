package com.shopify.banking.domains.documentCapture

import com.shopify.banking.domains.documentCapture.models.DocumentCaptureTorchState
import kotlin.math.max

/**
 * Flash is only reported as selected while the camera is ready.
 */
internal fun documentCaptureCameraControls(
    isCameraReady: Boolean,
    torchState: DocumentCaptureTorchState,
): DocumentCaptureCameraControls = DocumentCaptureCameraControls(
    isCameraReady = isCameraReady,
    isFlashSelected = isCameraReady && torchState.isSelected,
)

/**
 * Converts the sensor orientation into the rotation applied to the preview.
 */
internal fun documentCapturePreviewRotation(sensorOrientation: Int): Int = (sensorOrientation + 270) % 360

/**
 * Fills the available capture surface while preserving the camera frame aspect
 * ratio.
 */
internal fun documentCapturePreviewScale(
    viewWidth: Int,
    viewHeight: Int,
    previewWidth: Int,
    previewHeight: Int,
): Float = max(
    viewHeight.toFloat() / previewWidth,
    viewWidth.toFloat() / previewHeight,
)

/**
 * Landscape frames use the preview rotation; other frames keep the sensor
 * orientation.
 */
internal fun documentCaptureImageRotation(
    sensorOrientation: Int,
    imageWidth: Int,
    imageHeight: Int,
): Int = sensorOrientation.takeIf { imageWidth <= imageHeight } ?: documentCapturePreviewRotation(sensorOrientation)
