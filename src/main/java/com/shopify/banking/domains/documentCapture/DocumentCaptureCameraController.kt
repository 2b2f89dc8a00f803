/*
 * Drives the back-facing Camera2 camera for document capture. The top-level helpers work out the
 * controls snapshot, preview rotation and scale, and JPEG orientation. The controller opens the
 * camera, builds a session with preview and JPEG outputs, takes stills and switches the torch.
 * Public calls post their camera work to a dedicated HandlerThread, shouldRun and isReleased are
 * written on the calling thread, and owner callbacks are posted back to the main looper. The
 * camera opens only after start(), with a TextureView attached and its surface available; stop,
 * detach, surface loss and release close it again.
 */
package com.shopify.banking.domains.documentCapture

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCameraCapture
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureTorchState
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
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

/**
 * Owns a back-facing Camera2 session and exposes preview, capture and torch actions for document
 * capture.
 */
internal class DocumentCaptureCameraController(
    context: Context,
    private val onCapture: (DocumentCaptureCameraCapture) -> Unit,
    private val onError: (DocumentCaptureCameraError) -> Unit,
    private val onControlsChanged: (DocumentCaptureCameraControls) -> Unit,
) {
    private val appContext = context.applicationContext
    private val cameraManager = appContext.getSystemService(CameraManager::class.java)!!
    private val mainHandler = Handler(Looper.getMainLooper())
    // The thread starts at construction, and only release() quits it, after its final closeCamera
    // has run.
    private val cameraThread = HandlerThread("document-capture-camera").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)
    // Allows only one pending still capture. It is cleared when an image arrives, a capture fails,
    // building the request throws, or the camera closes.
    private val captureInFlight = AtomicBoolean(false)

    private var textureView: TextureView? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var imageReader: ImageReader? = null
    private var previewSurface: Surface? = null
    private var previewSize: Size? = null
    // Stays 90 until configureCameraCharacteristics reads SENSOR_ORIENTATION. For 90 the preview
    // rotation is (90 + 270) % 360 = 0.
    private var sensorOrientation: Int = 90
    private var hasFlash: Boolean = false
    // Written by start, stop and release on the caller's thread and read on the camera thread. It
    // gates opening, session setup, capture and torch changes.
    private var shouldRun: Boolean = false
    private var isReleased: Boolean = false
    // Numbers each open attempt, so callbacks from an attempt that already completed or that
    // closeCamera invalidated are treated as stale.
    private val openRequests = DocumentCaptureCameraOpenRequests()
    // Holds the single reopen allowed after a session configuration failure. start() and each
    // successful configuration reset it.
    private val sessionRecovery = DocumentCaptureCameraSessionRecovery()
    // The device whose onClosed should trigger a fresh open. It is set only when a configuration
    // retry is used.
    private var reopenAfterClose: CameraDevice? = null
    // Reassigned only through withUserRequest and withHardwareState. The user's torch request and
    // the hardware state are passed in separately.
    private var torchState = DocumentCaptureTorchState()

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // Only queues the open. canOpenCamera, on the camera thread, decides whether anything
            // happens.
            cameraHandler.post { openCameraIfReady() }
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            // Runs on the UI thread. configureTransform returns early until previewSize is known.
            configureTransform(width, height)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // Returning true lets the TextureView release the SurfaceTexture. The camera close is
            // queued with the torch request preserved.
            cameraHandler.post { closeCamera(preservingTorchRequest = true) }
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    fun attachPreview(view: TextureView) {
        // Attaching the same view again does nothing. A different view replaces the old one, whose
        // listener is cleared so it stops driving this controller.
        if (textureView === view) return

        textureView?.surfaceTextureListener = null
        textureView = view
        view.surfaceTextureListener = surfaceTextureListener
        // A surface that already exists gets no onSurfaceTextureAvailable call for the new
        // listener, so the open is queued here.
        if (view.isAvailable) {
            cameraHandler.post { openCameraIfReady() }
        }
    }

    fun detachPreview(view: TextureView) {
        // Only the view currently attached can detach; any other view is ignored.
        if (textureView !== view) return

        view.surfaceTextureListener = null
        textureView = null
        cameraHandler.post { closeCamera(preservingTorchRequest = true) }
    }

    fun start() {
        // Does nothing while already running or after release.
        if (shouldRun || isReleased) return

        shouldRun = true
        // Controls read not ready at once. Only startPreview or a torch update on a live session
        // later publishes ready.
        publishControls(isReady = false)
        cameraHandler.post {
            // A fresh start gets its one configuration retry back before opening.
            sessionRecovery.reset()
            openCameraIfReady()
        }
    }

    fun stop(preservingTorchRequest: Boolean) {
        // There is no guard, so each stop() queues another closeCamera, which is harmless when
        // already closed.
        shouldRun = false
        publishControls(isReady = false)
        cameraHandler.post { closeCamera(preservingTorchRequest = preservingTorchRequest) }
    }

    fun release() {
        if (isReleased) return

        // Once isReleased is set, start and later opens do nothing. quitSafely runs after
        // closeCamera on the same thread, so that close finishes first.
        isReleased = true
        shouldRun = false
        publishControls(isReady = false)
        cameraHandler.post {
            closeCamera(preservingTorchRequest = false)
            cameraThread.quitSafely()
        }
    }

    fun capturePhoto() {
        cameraHandler.post {
            val device = cameraDevice
            val session = captureSession
            val reader = imageReader
            // A missing device, session or reader, a stopped controller, or a capture already in
            // flight all report CameraNotReady instead of queueing a second capture.
            if (!shouldRun || device == null || session == null || reader == null) {
                publishError(DocumentCaptureCameraError.CameraNotReady)
                return@post
            }
            if (!captureInFlight.compareAndSet(false, true)) {
                publishError(DocumentCaptureCameraError.CameraNotReady)
                return@post
            }

            try {
                // The still request targets only the JPEG reader. With sensorOrientation 90 and a
                // 4032x3024 reader, width > height gives orientation (90 + 270) % 360 = 0; a
                // 3024x4032 reader would keep 90.
                val requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(reader.surface)
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                    set(
                        CaptureRequest.FLASH_MODE,
                        if (torchState.isSelected) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
                    )
                    set(
                        CaptureRequest.JPEG_ORIENTATION,
                        documentCaptureImageRotation(
                            sensorOrientation = sensorOrientation,
                            imageWidth = reader.width,
                            imageHeight = reader.height,
                        ),
                    )
                }
                // Success ends in handleCapturedImage through the reader listener, which clears
                // captureInFlight. CapturePhotoCallback handles only failure.
                session.capture(requestBuilder.build(), CapturePhotoCallback(this), cameraHandler)
            } catch (exception: CameraAccessException) {
                // Frees the guard so a later capturePhoto can try again.
                captureInFlight.set(false)
                publishError(DocumentCaptureCameraError.CaptureFailed(exception.message ?: "Camera capture failed"))
            }
        }
    }

    fun toggleFlash() {
        cameraHandler.post {
            // Ignored without an error until a session and preview builder exist.
            if (!shouldRun || captureSession == null || previewRequestBuilder == null) return@post
            if (!hasFlash) {
                publishError(DocumentCaptureCameraError.TorchUnavailable())
                return@post
            }

            // Flips the requested state and applies it to the repeating preview request.
            torchState = torchState.withUserRequest(!torchState.isRequested)
            updateTorch(isOn = torchState.isRequested, preservingRequest = false)
        }
    }

    private fun openCameraIfReady() {
        // Run state, release, an existing device, a pending open and surface availability are all
        // checked before permission.
        if (!canOpenCamera()) return
        if (appContext.checkSelfPermission(android.Manifest.permission.CAMERA) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            publishError(DocumentCaptureCameraError.CameraPermissionDenied)
            return
        }

        // findBackCameraId also sets previewSize, sensorOrientation, hasFlash and a new
        // imageReader, which createCaptureSession later needs.
        val cameraId = findBackCameraId() ?: run {
            publishError(DocumentCaptureCameraError.NoCamera)
            return
        }

        // The first attempt gets 1 and the next 2. begin() fails its check if an attempt is
        // active, a case canOpenCamera already rules out.
        val openIdentifier = openRequests.begin()
        try {
            cameraManager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        // A stale or invalidated attempt, or one finishing after stop or release,
                        // closes the device at once.
                        if (!openRequests.complete(openIdentifier) || !shouldRun || isReleased) {
                            camera.close()
                            return
                        }
                        cameraDevice = camera
                        createCaptureSession(camera)
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                        // Both checks matter. A disconnect after onOpened no longer matches the
                        // open identifier but is the current device. One from a stale device
                        // matches neither and is ignored.
                        val isCurrentOpen = openRequests.complete(openIdentifier)
                        val isCurrentCamera = cameraDevice === camera
                        if (isCurrentCamera) cameraDevice = null
                        if (!isCurrentOpen && !isCurrentCamera) return
                        publishControls(isReady = false)
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close()
                        // Follows the same stale rules as onDisconnected, but also reports the
                        // Camera2 error code in the detail text.
                        val isCurrentOpen = openRequests.complete(openIdentifier)
                        val isCurrentCamera = cameraDevice === camera
                        if (isCurrentCamera) cameraDevice = null
                        if (!isCurrentOpen && !isCurrentCamera) return
                        publishControls(isReady = false)
                        publishError(DocumentCaptureCameraError.CameraUnavailable("Camera device error: $error"))
                    }

                    override fun onClosed(camera: CameraDevice) {
                        // Only the device closed after a configuration retry reopens; ordinary
                        // closes stop here.
                        if (reopenAfterClose !== camera) return

                        reopenAfterClose = null
                        // The reopen goes through the normal guards, so it does nothing if a stop
                        // or detach happened meanwhile.
                        openCameraIfReady()
                    }
                },
                cameraHandler,
            )
        } catch (exception: SecurityException) {
            // Reports only if this attempt is still current. complete() also clears it so a later
            // open can begin.
            if (openRequests.complete(openIdentifier)) {
                publishError(DocumentCaptureCameraError.CameraPermissionDenied)
            }
        } catch (exception: CameraAccessException) {
            if (openRequests.complete(openIdentifier)) {
                publishError(DocumentCaptureCameraError.CameraUnavailable(exception.message))
            }
        }
    }

    private fun canOpenCamera(): Boolean =
        shouldRun &&
            !isReleased &&
            cameraDevice == null &&
            !openRequests.isOpening() &&
            textureView?.isAvailable == true

    private fun findBackCameraId(): String? {
        return try {
            // firstOrNull stops at the first back-facing camera, so only that camera's
            // characteristics are applied.
            cameraManager.cameraIdList.firstOrNull { cameraId ->
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val isBackFacing =
                    characteristics.get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_BACK
                if (isBackFacing) {
                    configureCameraCharacteristics(characteristics)
                }
                isBackFacing
            }
        } catch (exception: CameraAccessException) {
            publishError(DocumentCaptureCameraError.CameraUnavailable(exception.message))
            null
        }
    }

    private fun configureCameraCharacteristics(characteristics: CameraCharacteristics) {
        val streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val jpegSizes = streamConfigurationMap?.getOutputSizes(ImageFormat.JPEG)
            .orEmpty()
        val surfaceSizes = streamConfigurationMap?.getOutputSizes(SurfaceTexture::class.java)
            .orEmpty()
        // The largest JPEG output by pixel count becomes the capture size. Long multiplication
        // keeps width × height from overflowing Int. With no JPEG sizes it falls back to
        // 1920x1080.
        val captureSize = jpegSizes.maxByOrNull { size -> size.width.toLong() * size.height }
            ?: Size(1920, 1080)

        previewSize = choosePreviewSize(surfaceSizes, captureSize)
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true

        // Replaces any reader from an earlier open before the new one is made.
        imageReader?.close()
        // Up to two images can be queued. handleCapturedImage takes the latest one.
        imageReader = ImageReader.newInstance(
            captureSize.width,
            captureSize.height,
            ImageFormat.JPEG,
            2,
        ).apply {
            setOnImageAvailableListener(::handleCapturedImage, cameraHandler)
        }
    }

    private fun choosePreviewSize(
        candidates: Array<out Size>,
        captureSize: Size,
    ): Size {
        // Returns 1920x1080 when there are no surface sizes.
        if (candidates.isEmpty()) return Size(1920, 1080)

        // A 4032x3024 capture gives a ratio of 1.333. Among sizes within 1920x1080, 1440x1080
        // (1.333) beats 1920x1080 (1.778). If none fit, the closest ratio among all candidates
        // wins, and ties keep the earlier one.
        val targetRatio = captureSize.width.toFloat() / captureSize.height.toFloat()
        return candidates
            .filter { candidate -> candidate.width <= 1920 && candidate.height <= 1080 }
            .minByOrNull { candidate ->
                val ratio = candidate.width.toFloat() / candidate.height.toFloat()
                abs(ratio - targetRatio)
            }
            ?: candidates.minByOrNull { candidate ->
                val ratio = candidate.width.toFloat() / candidate.height.toFloat()
                abs(ratio - targetRatio)
            }
            ?: candidates.first()
    }

    private fun createCaptureSession(device: CameraDevice) {
        // Needs the attached view's texture, plus the previewSize and imageReader from
        // configureCameraCharacteristics. It returns if any is missing.
        val view = textureView ?: return
        val texture = view.surfaceTexture ?: return
        val size = previewSize ?: return
        val reader = imageReader ?: return

        // The buffer size is set before the Surface wraps the texture, so the preview stream uses
        // previewSize.
        texture.setDefaultBufferSize(size.width, size.height)
        // Any Surface from an earlier session is released before a new one wraps the same texture.
        previewSurface?.release()
        val surface = Surface(texture).also { previewSurface = it }
        configureTransform(view.width, view.height)

        try {
            previewRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            }

            // Session callbacks run on the camera thread, alongside the rest of the camera state
            // changes.
            val cameraExecutor = Executor { command -> cameraHandler.post(command) }
            val outputs = listOf(
                OutputConfiguration(surface),
                OutputConfiguration(reader.surface),
            )
            val sessionConfiguration = SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                outputs,
                cameraExecutor,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // A session configured after stop, or for a device since closed or
                        // replaced, is closed and dropped.
                        if (!shouldRun || cameraDevice !== device) {
                            session.close()
                            return
                        }
                        sessionRecovery.reset()
                        captureSession = session
                        startPreview()
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        session.close()
                        if (cameraDevice !== device) return

                        // On the first failure, reopenAfterClose is set before closeCamera closes
                        // the device, so the later onClosed reopens it. A second failure with no
                        // reset in between reports CameraUnavailable instead.
                        val shouldRetry = sessionRecovery.consumeConfigurationRetry()
                        if (shouldRetry) {
                            reopenAfterClose = device
                        }
                        closeCamera(preservingTorchRequest = true)
                        if (!shouldRetry) {
                            publishError(DocumentCaptureCameraError.CameraUnavailable())
                        }
                    }
                },
            )
            device.createCaptureSession(sessionConfiguration)
        } catch (exception: CameraAccessException) {
            publishError(DocumentCaptureCameraError.CameraUnavailable(exception.message))
        }
    }

    private fun startPreview() {
        val session = captureSession ?: return
        val requestBuilder = previewRequestBuilder ?: return
        try {
            // The preview always starts with the torch off, and torchState records the hardware as
            // off with the request kept.
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            session.setRepeatingRequest(requestBuilder.build(), null, cameraHandler)
            torchState = torchState.withHardwareState(false, true)
            // When torchState says a kept request should be restored, updateTorch turns the torch
            // on and publishes readiness itself.
            if (torchState.shouldRestoreHardwareOnStart) {
                updateTorch(isOn = true, preservingRequest = false)
                return
            }
            publishControls(isReady = true)
        } catch (exception: CameraAccessException) {
            publishControls(isReady = false)
            publishError(DocumentCaptureCameraError.CameraUnavailable(exception.message))
        }
    }

    private fun updateTorch(
        isOn: Boolean,
        preservingRequest: Boolean,
    ) {
        val session = captureSession
        val requestBuilder = previewRequestBuilder
        // Without a session, builder or flash unit, the torch is recorded as off. Only a request
        // to turn it on reports TorchUnavailable. Readiness is republished there only when a
        // session and builder exist.
        if (session == null || requestBuilder == null || !hasFlash) {
            torchState = torchState.withHardwareState(false, preservingRequest)
            if (isOn) {
                if (session != null && requestBuilder != null) {
                    publishControls(isReady = true)
                }
                publishError(DocumentCaptureCameraError.TorchUnavailable())
            }
            return
        }

        try {
            requestBuilder.set(
                CaptureRequest.FLASH_MODE,
                if (isOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
            )
            // The builder keeps this FLASH_MODE, so it remains in the repeating preview request.
            session.setRepeatingRequest(requestBuilder.build(), null, cameraHandler)
            torchState = torchState.withHardwareState(isOn, preservingRequest)
            publishControls(isReady = true)
        } catch (exception: CameraAccessException) {
            torchState = torchState.withHardwareState(false, preservingRequest)
            if (isOn) {
                // Resets the builder so a later repeating request does not carry the failed torch
                // mode.
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                publishControls(isReady = true)
                publishError(DocumentCaptureCameraError.TorchUnavailable(exception.message))
            }
        }
    }

    private fun handleCapturedImage(reader: ImageReader) {
        // Returns early when no image is ready.
        val image = reader.acquireLatestImage() ?: return
        // use closes the Image once the JPEG bytes are copied, freeing the reader slot before any
        // file work.
        val jpegBytes = image.use {
            val buffer = it.planes.first().buffer
            ByteArray(buffer.remaining()).also(buffer::get)
        }
        // The capture guard is freed once the bytes are in memory, so a failed write still allows
        // another capture.
        captureInFlight.set(false)

        try {
            // createTempFile gives each capture a unique file name in the app cache directory.
            val outputFile = File.createTempFile(
                "document-capture-",
                ".jpg",
                appContext.cacheDir,
            )
            FileOutputStream(outputFile).use { outputStream ->
                outputStream.write(jpegBytes)
            }
            // inJustDecodeBounds reads only the JPEG header for outWidth and outHeight, without
            // decoding pixels.
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, bounds)
            publishCapture(
                DocumentCaptureCameraCapture(
                    imagePath = outputFile.absolutePath,
                    width = bounds.outWidth,
                    height = bounds.outHeight,
                    fileSize = jpegBytes.size,
                    fileType = "image/jpeg",
                ),
            )
        } catch (exception: Exception) {
            // Any failure while creating, writing or measuring the file becomes CaptureFailed.
            publishError(DocumentCaptureCameraError.CaptureFailed(exception.message ?: "Unable to save captured image"))
        }
    }

    private fun closeCamera(preservingTorchRequest: Boolean) {
        // Clears a pending capture so capturePhoto works again after the next open.
        captureInFlight.set(false)
        // The torch is turned off through the still-open session before it closes. The next line
        // records it as off even when no update could be made.
        if (torchState.isHardwareOn) {
            updateTorch(isOn = false, preservingRequest = preservingTorchRequest)
        }
        torchState = torchState.withHardwareState(false, preservingTorchRequest)
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        previewSurface?.release()
        previewSurface = null
        previewRequestBuilder = null
        // Callbacks from an open still in progress then see themselves as stale, and canOpenCamera
        // may start a new open.
        openRequests.invalidate()
        publishControls(isReady = false)
    }

    private fun configureTransform(
        viewWidth: Int,
        viewHeight: Int,
    ) {
        val view = textureView ?: return
        val size = previewSize ?: return
        // Zero-sized views are skipped, since the scale divides view sizes by preview sizes.
        if (viewWidth == 0 || viewHeight == 0) return

        // The matrix is built and applied to the view on the main thread.
        mainHandler.post {
            val bufferRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
            // Swaps previewSize's width and height. For a 1080x2160 view and a 1440x1080 preview,
            // previewRect is 1080x1440 centred. The scale is max(2160/1440, 1080/1080) = 1.5, and
            // rotation for sensor 90 is 0.
            val previewRect = RectF(0f, 0f, size.height.toFloat(), size.width.toFloat())
            previewRect.offset(bufferRect.centerX() - previewRect.centerX(), bufferRect.centerY() - previewRect.centerY())

            val matrix = Matrix()
            matrix.setRectToRect(bufferRect, previewRect, Matrix.ScaleToFit.FILL)
            val scale = documentCapturePreviewScale(
                viewWidth = viewWidth,
                viewHeight = viewHeight,
                previewWidth = size.width,
                previewHeight = size.height,
            )
            matrix.postScale(scale, scale, bufferRect.centerX(), bufferRect.centerY())
            matrix.postRotate(
                documentCapturePreviewRotation(sensorOrientation).toFloat(),
                bufferRect.centerX(),
                bufferRect.centerY(),
            )
            view.setTransform(matrix)
        }
    }

    private fun publishControls(isReady: Boolean) {
        // torchState is read here on the calling thread, so the main-thread callback gets the
        // value as it was at this point.
        val controls = documentCaptureCameraControls(isCameraReady = isReady, torchState = torchState)
        mainHandler.post { onControlsChanged(controls) }
    }

    private fun publishCapture(capture: DocumentCaptureCameraCapture) {
        mainHandler.post { onCapture(capture) }
    }

    private fun publishError(error: DocumentCaptureCameraError) {
        mainHandler.post { onError(error) }
    }

    // Only failure is overridden; success is observed through the ImageReader listener.
    private class CapturePhotoCallback(
        private val controller: DocumentCaptureCameraController,
    ) : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureFailed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            failure: CaptureFailure,
        ) {
            // Frees the guard before reporting, so the owner can retry at once.
            controller.captureInFlight.set(false)
            controller.publishError(
                DocumentCaptureCameraError.CaptureFailed("Camera capture failed (${failure.reason})"),
            )
        }
    }
}
