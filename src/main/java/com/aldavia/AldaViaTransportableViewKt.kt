@file:JvmName("AldaViaTransportableViewKt")

package com.aldavia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * The view is drawn at its current size, whether or not it is on screen. A zero size throws,
 * because createBitmap cannot make an empty bitmap.
 */
fun View.snapshot(): Bitmap {
    if (width <= 0 || height <= 0) {
        throw IllegalStateException("Invalid dimensions for snapshot. Width: $width, Height: $height")
    }
    
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    
    // Draw the view hierarchy onto the bitmap canvas
    draw(Canvas(bitmap))
    
    return bitmap
}
