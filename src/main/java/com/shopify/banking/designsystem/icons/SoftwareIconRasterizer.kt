package com.shopify.banking.designsystem.icons

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

/**
 * Renders a [Drawable] into a software bitmap at a requested size. The bitmap of the last requested size is cached.
 */
internal class SoftwareIconRasterizer(private val drawable: Drawable) {

    /**
     * Only one size is cached, so alternating between two sizes allocates a new bitmap on every
     * call.
     */
    private var cached: Bitmap? = null
    private var cachedWidth: Int = 0
    private var cachedHeight: Int = 0

    val intrinsicWidth: Int get() = drawable.intrinsicWidth
    val intrinsicHeight: Int get() = drawable.intrinsicHeight

    fun rasterize(width: Int, height: Int): Bitmap {
        // Reuse the last bitmap when the requested size is unchanged.
        cached?.let { if (width == cachedWidth && height == cachedHeight) return it }
        // Width and height must be positive, or createBitmap throws. The painter returns early for
        // sizes that round to zero.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        cached = bitmap; cachedWidth = width; cachedHeight = height
        return bitmap
    }
}
