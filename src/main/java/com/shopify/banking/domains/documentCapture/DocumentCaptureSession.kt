package com.shopify.banking.domains.documentCapture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.TextureView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCameraCapture
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCopy
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureFlowModel
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureFlowStep
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureImagePayload
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureResult
import com.shopify.banking.domains.documentCapture.views.DocumentCaptureActions
import com.shopify.banking.domains.documentCapture.views.DocumentCaptureViewState
import kotlinx.coroutines.delay
import java.io.File

/**
 * Owns the camera, image processing, and flow state for a document capture view.
 *
 * The view registers its [TextureView] with this session and exposes only high-level state and
 * user actions.
 */
internal class DocumentCaptureSession(
    context: Context,
    type: String,
    imageType: String,
    initialCopy: DocumentCaptureCopy,
) {
    private val appContext: Context = context.applicationContext

    /** Non-Compose flow model. */
    private val flowModel = DocumentCaptureFlowModel(type, imageType)
    private val imageProcessor = DocumentCaptureImageProcessor()

    private var copy: DocumentCaptureCopy = initialCopy
    private var cameraControls by mutableStateOf(DocumentCaptureCameraControls(false, false))
    private var captureInFlight by mutableStateOf(false)
    private var statusMessage by mutableStateOf(copy.helpText(flowModel.imageType))
    private var isStatusCritical by mutableStateOf(false)
    private var reportedNoCamera = false
    private var emittedResult = false

    private var onCapture: (List<DocumentCaptureImagePayload>) -> Unit = {}
    private var onCancel: () -> Unit = {}
    private var onError: (DocumentCaptureError) -> Unit = {}

    /**
     * flowModel is not Compose state. Every flowModel transition must be followed by copying its
     * step here, or the overlay shows a stale step.
     */
    var flowStep: DocumentCaptureFlowStep by mutableStateOf(flowModel.step)
        private set

    private val cameraController =
        DocumentCaptureCameraController(
            context = context,
            onCapture = ::handleCameraCapture,
            onError = ::publishError,
            onControlsChanged = { controls -> cameraControls = controls },
        )

    /** Immutable view-state snapshot consumed by the Compose overlay. */
    val viewState: DocumentCaptureViewState
        get() =
            DocumentCaptureViewState(
                step = flowStep,
                imageType = flowModel.imageType,
                copy = copy,
                statusMessage = statusMessage,
                isStatusCritical = isStatusCritical,
                isCameraReady = cameraControls.isCameraReady && !captureInFlight,
                isCaptureInFlight = captureInFlight,
                isFlashSelected = cameraControls.isFlashSelected,
            )

    /** Stable callbacks supplied to the passive Compose overlay. */
    val actions: DocumentCaptureActions = DocumentCaptureActions(
        onCancel = ::cancel,
        onCapture = ::capture,
        onToggleFlash = cameraController::toggleFlash,
        onRetake = ::retake,
        onUsePhoto = ::usePhoto,
    )

    /**
     * The latest callbacks replace the earlier ones. Until this is called, results and errors go
     * to no-op handlers.
     */
    fun updateCallbacks(
        onCapture: (List<DocumentCaptureImagePayload>) -> Unit,
        onCancel: () -> Unit,
        onError: (DocumentCaptureError) -> Unit,
    ) {
        this.onCapture = onCapture
        this.onCancel = onCancel
        this.onError = onError
    }

    /**
     * Changing configuration resets the status to the help text and clears any critical error.
     */
    fun updateConfiguration(type: String, imageType: String, copy: DocumentCaptureCopy) {
        this.copy = copy
        flowModel.type = type
        flowModel.imageType = imageType
        flowStep = flowModel.step
        statusMessage = copy.helpText(flowModel.imageType)
        isStatusCritical = false
    }

    /**
     * Starts or releases hardware according to permission, lifecycle state, and review state.
     *
     * On [DocumentCaptureFlowStep.BackInstructions] it waits briefly before moving on to the back
     * capture.
     */
    suspend fun synchronizeCamera(lifecycle: Lifecycle?) {
        // The camera stays stopped but not released while a photo is being reviewed, and it is not
        // restarted on this step.
        if (flowStep is DocumentCaptureFlowStep.Review) {
            stopCameraSession(release = false)
        } else if (refreshCameraPermission() && lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
            cameraController.start()
        }
        // Only BackInstructions continues past this point. If the coroutine is cancelled during
        // the delay, the flow never advances to back capture.
        if (flowStep != DocumentCaptureFlowStep.BackInstructions) return

        delay(1_500)
        flowModel.beginBackCapture()
        statusMessage = copy.helpText(flowModel.imageType)
        isStatusCritical = false
        flowStep = flowModel.step
    }

    /** Starts the camera on resume and stops it on pause or stop. */
    fun onLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME ->
                if (refreshCameraPermission() && flowStep !is DocumentCaptureFlowStep.Review) {
                cameraController.start()
            }
            // Pause and stop always stop the camera, including on the review step.
            Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> stopCameraSession(release = true)
            else -> Unit
        }
    }

    /** Starts only when permission is already granted and the owning lifecycle is resumed. */
    fun startIfResumed(lifecycle: Lifecycle?) {
        if (
            refreshCameraPermission() &&
            lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true &&
            flowStep !is DocumentCaptureFlowStep.Review
        ) {
            cameraController.start()
        }
    }

    fun requiresCameraPermission(): Boolean = !refreshCameraPermission()

    fun handleCameraPermissionResult(granted: Boolean, lifecycle: Lifecycle?) {
        if (granted) {
            startIfResumed(lifecycle)
        } else {
            publishError(DocumentCaptureCameraError.CameraPermissionDenied)
        }
    }

    fun attachPreview(view: TextureView) {
        cameraController.attachPreview(view)
    }

    fun detachPreview(view: TextureView) {
        cameraController.detachPreview(view)
    }

    /** Releases hardware and workers, and deletes temporary photos unless a result was emitted. */
    fun release() {
        imageProcessor.release()
        cameraController.release()
        // After a result is emitted the image files belong to the onCapture receiver and are kept.
        // Otherwise every image still held by the flow is deleted.
        if (!emittedResult) {
            flowModel.imagesForCancellation().forEach { deleteImage(it.image) }
        }
    }

    /**
     * Processes a camera capture, or discards it when no capture is in flight.
     *
     * A processing failure publishes [DocumentCaptureCameraError.CaptureEncodingFailed].
     */
    internal fun handleCameraCapture(capture: DocumentCaptureCameraCapture) {
        // A capture with no matching in-flight request (one cancelled by stopCameraSession or
        // publishError) is never processed. Its file is deleted here so it can't linger.
        if (!flowModel.hasInFlightCapture) {
            deleteImage(capture.imagePath)
            captureInFlight = false
            return
        }
        imageProcessor.process(capture, flowModel.type) { result ->
            result
                .onSuccess(::finishCapture)
                .onFailure { publishError(DocumentCaptureCameraError.CaptureEncodingFailed) }
        }
    }

    private fun finishCapture(capture: DocumentCaptureCameraCapture) {
        // Cleared before handleCapture so the overlay leaves the processing state whatever the
        // outcome.
        captureInFlight = false
        when (val result = flowModel.handleCapture(capture)) {
            DocumentCaptureResult.ReviewRequired -> {
                isStatusCritical = false
                flowStep = flowModel.step
            }
            is DocumentCaptureResult.Completed -> emitCapture(result.images)
            is DocumentCaptureResult.Discarded -> deleteImage(result.image.image)
        }
    }

    /** Starts a capture through the readiness + in-flight gate. */
    internal fun capture() {
        when (
            documentCaptureCaptureDecision(
                isCameraReady = cameraControls.isCameraReady,
                captureInFlight = captureInFlight,
            )
        ) {
            DocumentCaptureCaptureDecision.Ignore -> Unit
            DocumentCaptureCaptureDecision.Reject -> publishError(DocumentCaptureCameraError.CameraNotReady)
            DocumentCaptureCaptureDecision.Start -> {
                // The camera can report ready while the flow model still refuses a new capture.
                // That case is reported as CameraNotReady.
                if (!flowModel.beginCapture()) {
                    publishError(DocumentCaptureCameraError.CameraNotReady)
                    return
                }
                // Set before capturePhoto so isCameraReady turns false immediately and a second
                // tap goes through the in-flight gate.
                captureInFlight = true
                imageProcessor.beginCapture()
                cameraController.capturePhoto()
            }
        }
    }

    /** Cancels hardware, cleans discarded photos, and leaves reusable initial flow state. */
    internal fun cancel() {
        // The camera stops first so no new capture arrives while files are deleted. onCancel runs
        // last, after the flow is reset for reuse.
        stopCameraSession(release = false)
        flowModel.imagesForCancellation().forEach { deleteImage(it.image) }
        flowModel.resetStateForReuse()
        flowStep = flowModel.step
        onCancel()
    }

    /**
     * Shared by review, cancel, pause and stop. Pending processing is invalidated and the
     * in-flight capture is cancelled before the camera stops. preservingTorchRequest follows
     * release, so only pause/stop keep the flash request.
     */
    private fun stopCameraSession(release: Boolean) {
        imageProcessor.invalidate()
        flowModel.cancelInFlightCapture()
        captureInFlight = false
        cameraController.stop(preservingTorchRequest = release)
    }

    /** Deletes the reviewed image and returns to capture. */
    internal fun retake() {
        flowModel.retakeReviewedImage()?.let { deleteImage(it.image) }
        statusMessage = copy.helpText(flowModel.imageType)
        isStatusCritical = false
        flowStep = flowModel.step
    }

    /** Emits the reviewed images, or moves on to the next capture step. */
    internal fun usePhoto() {
        // A null result means another capture step remains. The help text then follows the new
        // image type.
        flowModel.useReviewedImage()?.let(::emitCapture) ?: run {
            statusMessage = copy.helpText(flowModel.imageType)
            isStatusCritical = false
            flowStep = flowModel.step
        }
    }

    private fun emitCapture(images: List<DocumentCaptureImagePayload>) {
        // Set before onCapture runs, so a release() triggered from inside the callback keeps the
        // emitted files.
        emittedResult = true
        flowModel.markCompleted()
        flowStep = flowModel.step
        onCapture(images)
    }

    /** Always clears in-flight state but suppresses repeated no-camera errors. */
    internal fun publishError(error: DocumentCaptureCameraError) {
        // In-flight state is cleared before the NoCamera check, so even a suppressed error
        // re-enables the capture button.
        imageProcessor.invalidate()
        flowModel.cancelInFlightCapture()
        captureInFlight = false

        // NoCamera is reported at most once per session, because reportedNoCamera is never reset.
        // Every other error is always published.
        if (error is DocumentCaptureCameraError.NoCamera) {
            if (reportedNoCamera) return
            reportedNoCamera = true
        }

        val message = error.message(copy)
        statusMessage = message
        isStatusCritical = true
        onError(DocumentCaptureError(code = error.code, message = message))
    }

    private fun DocumentCaptureCameraError.message(copy: DocumentCaptureCopy): String =
        when (this) {
            DocumentCaptureCameraError.CameraPermissionDenied -> copy.cameraPermissionDenied
            DocumentCaptureCameraError.CameraPermissionUnknown -> copy.cameraPermissionUnknown
            DocumentCaptureCameraError.NoCamera -> copy.noCamera
            is DocumentCaptureCameraError.CameraUnavailable -> detail ?: copy.cameraUnavailable
            DocumentCaptureCameraError.CameraNotReady -> copy.cameraNotReady
            is DocumentCaptureCameraError.TorchUnavailable -> detail ?: copy.torchUnavailable
            is DocumentCaptureCameraError.CaptureFailed -> detail
            DocumentCaptureCameraError.CaptureEncodingFailed -> copy.captureEncodingFailed
        }

    private fun deleteImage(path: String) {
        File(path.removePrefix("file://")).delete()
    }

    /**
     * Checked on every call because the permission can be revoked while the app is paused.
     */
    private fun refreshCameraPermission(): Boolean =
        appContext.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
}
