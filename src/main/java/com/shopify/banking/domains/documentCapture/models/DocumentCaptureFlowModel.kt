/*
 * Drives a document capture session as a small state machine over four pieces of shared state: the
 * current step, the image type to capture next, the accepted check front and the image type of a
 * pending shutter press. Callers must call beginCapture before handing a camera result to
 * handleCapture, or the result comes back as discarded. An ID document completes after one
 * capture. Any other type goes through review, and for a check the accepted front leads to back
 * instructions, then a back capture and review, and finally both images together.
 */
package com.shopify.banking.domains.documentCapture.models

class DocumentCaptureFlowModel(
    type: String = DocumentCaptureContract.CHECK,
    imageType: String = DocumentCaptureContract.CHECK_FRONT
) {
    /**
     * Setting the same type again returns early and keeps any progress. A different type
     * renormalizes the image type and restarts the flow.
     */
    var type: String = type
        set(value) {
            if (field == value) {
                return
            }
            field = value
            imageTypeValue = DocumentCaptureContract.normalizedImageType(imageTypeValue, field)
            resetStateForReuse()
        }

    var imageType: String
        get() = imageTypeValue
        set(value) {
            // Once a check capture is underway its image type is driven by the flow itself.
            if (type == DocumentCaptureContract.CHECK && hasStartedCheckFlow) {
                return
            }
            imageTypeValue = DocumentCaptureContract.normalizedImageType(value, type)
        }

    var step: DocumentCaptureFlowStep = DocumentCaptureFlowStep.Camera
        private set
    /**
     * The preview is hidden only while an image is under review.
     */
    val shouldShowCameraPreview: Boolean
        get() = step !is DocumentCaptureFlowStep.Review
    val hasInFlightCapture: Boolean
        get() = inFlightImageType != null

    // Backing value for imageType, written directly by the flow without the setter's guard.
    private var imageTypeValue: String = DocumentCaptureContract.normalizedImageType(imageType, this.type)
    /**
     * Kept from front acceptance until the back is accepted, reset or completed, so both faces can
     * be returned together.
     */
    private var acceptedFrontImage: DocumentCaptureImagePayload? = null
    /**
     * Non-null from beginCapture until handleCapture or cancelInFlightCapture. It fixes which face
     * a pending capture belongs to.
     */
    private var inFlightImageType: String? = null
    /**
     * Any one of these means check progress exists. For example, sitting on BackInstructions alone
     * makes this true and locks the imageType setter.
     */
    private val hasStartedCheckFlow: Boolean
        get() = inFlightImageType != null ||
            acceptedFrontImage != null ||
            step != DocumentCaptureFlowStep.Camera ||
            imageTypeValue == DocumentCaptureContract.CHECK_BACK

    /**
     * For checks this also rewinds the image type to the front, so a reused model starts again at
     * the first face.
     */
    fun resetStateForReuse() {
        step = DocumentCaptureFlowStep.Camera
        acceptedFrontImage = null
        inFlightImageType = null
        if (type == DocumentCaptureContract.CHECK) {
            imageTypeValue = DocumentCaptureContract.CHECK_FRONT
        }
    }

    fun beginCapture(): Boolean {
        // Refuses a second press while one is pending, and refuses any press outside the camera
        // step, such as during review.
        if (inFlightImageType != null || step != DocumentCaptureFlowStep.Camera) {
            return false
        }
        inFlightImageType = imageTypeValue
        return true
    }

    fun cancelInFlightCapture() {
        inFlightImageType = null
    }

    fun handleCapture(capture: DocumentCaptureCameraCapture): DocumentCaptureResult {
        // Without a matching beginCapture the capture is returned as Discarded, tagged with the
        // current image type.
        val requestedImageType = inFlightImageType
            ?: return DocumentCaptureResult.Discarded(
                DocumentCaptureImagePayload(
                    type = imageTypeValue,
                    capture = capture
                )
            )

        // Cleared before anything else so that a later capture cannot reuse this request.
        inFlightImageType = null

        val image = DocumentCaptureImagePayload(
            type = requestedImageType,
            capture = capture
        )

        if (type == DocumentCaptureContract.ID_DOCUMENT) {
            return DocumentCaptureResult.Completed(listOf(image))
        }

        // The face comes from the type recorded at beginCapture, not from the current image type.
        step = DocumentCaptureFlowStep.Review(
            DocumentCaptureReviewState(
                face = DocumentCaptureCheckFace.from(requestedImageType),
                image = image
            )
        )
        return DocumentCaptureResult.ReviewRequired
    }

    fun retakeReviewedImage(): DocumentCaptureImagePayload? {
        // Returns null when nothing is under review. Otherwise it goes back to the camera for the
        // same face and hands back the rejected image.
        val state = (step as? DocumentCaptureFlowStep.Review)?.state ?: return null
        imageTypeValue = state.face.imageType
        step = DocumentCaptureFlowStep.Camera
        return state.image
    }

    fun useReviewedImage(): List<DocumentCaptureImagePayload>? {
        val state = (step as? DocumentCaptureFlowStep.Review)?.state ?: return null
        return when (state.face) {
            DocumentCaptureCheckFace.Front -> {
                acceptedFrontImage = state.image
                // Accepting the front switches the target to the back and pauses on instructions
                // until beginBackCapture is called.
                imageTypeValue = DocumentCaptureContract.CHECK_BACK
                step = DocumentCaptureFlowStep.BackInstructions
                null
            }
            DocumentCaptureCheckFace.Back -> {
                val front = acceptedFrontImage
                // An accepted back with no stored front restarts at the front camera rather than
                // returning a single image.
                if (front == null) {
                    imageTypeValue = DocumentCaptureContract.CHECK_FRONT
                    step = DocumentCaptureFlowStep.Camera
                    null
                } else {
                    // Returns front then back. The step stays on Review until markCompleted or a
                    // reset.
                    listOf(front, state.image)
                }
            }
        }
    }

    /**
     * Does not check the current step.
     */
    fun beginBackCapture() {
        imageTypeValue = DocumentCaptureContract.CHECK_BACK
        step = DocumentCaptureFlowStep.Camera
    }

    /**
     * Collects the accepted front and then any image under review. The list is empty when neither
     * exists.
     */
    fun imagesForCancellation(): List<DocumentCaptureImagePayload> {
        return buildList {
            acceptedFrontImage?.let { add(it) }
            (step as? DocumentCaptureFlowStep.Review)?.state?.image?.let { add(it) }
        }
    }

    /**
     * Unlike resetStateForReuse, this leaves the image type unchanged.
     */
    fun markCompleted() {
        acceptedFrontImage = null
        inFlightImageType = null
        step = DocumentCaptureFlowStep.Camera
    }
}
