/*
 * Computes frames for the capture screen's controls by scaling fixed coordinates from an 874x402
 * landscape reference to the actual size. Horizontal positions use the width scale, vertical
 * positions use the height scale, and square controls use the smaller of the two so they stay
 * square.
 */
package com.shopify.banking.domains.documentCapture

internal object DocumentCaptureLayout {
    /**
     * Swaps the sides when needed, so 400x800 becomes 800x400.
     */
    fun landscapeSize(width: Float, height: Float): Pair<Float, Float> =
        maxOf(width, height) to minOf(width, height)

    fun controlLayout(
        width: Float,
        height: Float,
        leadingSafeInset: Float = 0f
    ): DocumentCaptureControlLayout {
        val widthScale = width / 874f
        val heightScale = height / 402f
        // At 1748x804 both scales are 2, so the close button is 88 wide and the top bar is 160
        // tall.
        val scale = minOf(widthScale, heightScale)

        val topHeight = 80f * heightScale
        val closeSize = 44f * scale
        val closeRect = DocumentCaptureRect(
            x = maxOf(32f * widthScale, leadingSafeInset + scale * 8f),
            y = (topHeight - closeSize) / 2f,
            width = closeSize,
            height = closeSize
        )

        val titleX = closeRect.maxX + 8f
        // Subtracting titleX from both sides centres the title horizontally; it is clamped at zero
        // on narrow widths.
        val titleRect = DocumentCaptureRect(titleX, (topHeight - 24f) / 2f, maxOf(0f, width - titleX * 2f), 24f)
        val guideRect = DocumentCaptureRect(170f * widthScale, topHeight, 534f * widthScale, 242f * heightScale)
        val bottomTop = 322f * heightScale
        val bottomRect = DocumentCaptureRect(0f, bottomTop, width, height - bottomTop)

        return DocumentCaptureControlLayout(
            xScale = widthScale,
            yScale = heightScale,
            controlScale = scale,
            guideFrame = guideRect,
            guideBorderWidth = scale * 2f,
            titleFrame = titleRect,
            closeFrame = closeRect,
            bottomBarFrame = bottomRect,
            shutterFrame = controlFrame(
                centerX = 788f * widthScale,
                centerY = 201f * heightScale,
                size = 76f * scale
            ),
            shutterFillSize = 56f * scale,
            shutterBorderWidth = 4f * scale,
            flashFrame = controlFrame(
                centerX = 788f * widthScale,
                centerY = 109f * heightScale,
                size = closeSize
            ),
            flashImageSize = 24f * scale
        )
    }

    /**
     * Builds a square of the given side length centred on the point.
     */
    private fun controlFrame(centerX: Float, centerY: Float, size: Float) = DocumentCaptureRect(
        x = centerX - size / 2f,
        y = centerY - size / 2f,
        width = size,
        height = size
    )
}
