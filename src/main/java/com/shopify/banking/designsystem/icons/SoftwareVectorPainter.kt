package com.shopify.banking.designsystem.icons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt

/**
 * Paints a [SoftwareIconRasterizer] as a [Painter] by rasterizing to an [ImageBitmap] at the drawn size and tinting it.
 */
internal class SoftwareVectorPainter(private val rasterizer: SoftwareIconRasterizer) : Painter() {

    private var alpha: Float = 1f
    private var colorFilter: ColorFilter? = null

    /**
     * Drawables without an intrinsic size report -1, which is clamped to 0 here.
     */
    override val intrinsicSize: Size
        get() = Size(rasterizer.intrinsicWidth.toFloat().coerceAtLeast(0f), rasterizer.intrinsicHeight.toFloat().coerceAtLeast(0f))

    /**
     * Returning true means this painter applies alpha and the colour filter itself, passing both
     * to drawImage.
     */
    override fun applyAlpha(alpha: Float): Boolean { this.alpha = alpha; return true }
    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean { this.colorFilter = colorFilter; return true }

    override fun DrawScope.onDraw() {
        // Pixel sizes are rounded, e.g. 23.6 becomes 24. Anything under 0.5px becomes 0 and draws
        // nothing.
        val width = size.width.roundToInt()
        val height = size.height.roundToInt()
        if (width <= 0 || height <= 0) return
        drawImage(image = rasterizer.rasterize(width, height).asImageBitmap(), alpha = alpha, colorFilter = colorFilter)
    }
}

/**
 * Loads the drawable named by [resId] from the current Context and wraps it in a software [Painter], remembered per resId.
 */
@Composable
internal fun rememberSoftwareIconPainter(resId: Int): Painter {
    val context = LocalContext.current
    // One painter and bitmap cache per resId. A new resId builds a fresh drawable.
    return remember(resId) {
        // Throws NullPointerException when the resource yields no drawable.
        val drawable = context.getDrawable(resId)!!.mutate() // .mutate(): detach from the shared resource state
        SoftwareVectorPainter(SoftwareIconRasterizer(drawable))
    }
}
