/*
 * A sealed set of camera failures, each carrying a string code. CaptureEncodingFailed and
 * CaptureFailed share the code capture_failed. CameraUnavailable and TorchUnavailable take an
 * optional detail, while CaptureFailed requires one.
 */
package com.shopify.banking.domains.documentCapture

internal sealed class DocumentCaptureCameraError(val code: String) {
    data object CameraPermissionDenied : DocumentCaptureCameraError("camera_permission_denied")
    data object CameraPermissionUnknown : DocumentCaptureCameraError("camera_permission_unknown")
    data object NoCamera : DocumentCaptureCameraError("no_camera")
    data class CameraUnavailable(val detail: String? = null) : DocumentCaptureCameraError("camera_unavailable")
    data object CameraNotReady : DocumentCaptureCameraError("camera_not_ready")
    data object CaptureEncodingFailed : DocumentCaptureCameraError("capture_failed")
    data class CaptureFailed(val detail: String) : DocumentCaptureCameraError("capture_failed")
    data class TorchUnavailable(val detail: String? = null) : DocumentCaptureCameraError("torch_unavailable")
}
