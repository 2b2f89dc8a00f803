/*
 * Paints the current frames of TextureViews found in a view tree onto a given canvas as bitmaps,
 * reproducing each view's position, transform matrix and accumulated alpha. The walk starts at
 * drawSkiaViewIfNeeded and recurses through drawSkiaToCanvas and drawChildren, and each
 * TextureView is drawn by drawTextureView. The paint and both matrices are top-level values that
 * every call reuses and mutates, so this state is shared across calls.
 */
package com.dramevik

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

private val paint =
    Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

private val matrix = Matrix()
private val translateMatrix = Matrix()

fun View.drawSkiaViewIfNeeded(canvas: Canvas) {
    // An invisible root draws nothing, and neither do any of its descendants.
    if (visibility != View.VISIBLE) return

    canvas.save()
    // This cancels the root's own offset, which applyTransformations adds back, so the root lands
    // at the canvas origin; for example, left=20 becomes -20 and then +20.
    canvas.translate(-left.toFloat(), -top.toFloat())
    drawSkiaToCanvas(canvas, this, paint, 1.0f)
    canvas.restore()
}

private fun drawSkiaToCanvas(canvas: Canvas, view: View, paint: Paint, parentOpacity: Float) {
    // Alpha multiplies down the tree, so a parent at 0.5 and a child at 0.5 give 0.25.
    val childOpacity = parentOpacity * view.alpha
    canvas.save()

    applyTransformations(canvas, view)
    if (view is ViewGroup) {
        drawChildren(canvas, view, paint, childOpacity)
    }

    canvas.restore()
}

private fun drawChildren(
    canvas: Canvas,
    group: ViewGroup,
    paint: Paint,
    parentOpacity: Float,
) {
    for (i in 0 until group.childCount) {
        val child = group.getChildAt(i)
        if (child.visibility != View.VISIBLE) continue

        // TextureViews are leaves drawn with their own alpha already folded in; any other child
        // recurses, and drawSkiaToCanvas folds in that child's alpha.
        when (child) {
            is TextureView -> drawTextureView(canvas, child, paint, parentOpacity * child.alpha)
            else -> drawSkiaToCanvas(canvas, child, paint, parentOpacity)
        }
    }
}

private fun drawTextureView(
    canvas: Canvas,
    textureView: TextureView,
    paint: Paint,
    opacity: Float,
) {
    val isOpaqueValue = textureView.isOpaque
    // The view is made non-opaque only while its frame is copied, and the original flag is
    // restored afterwards.
    textureView.isOpaque = false
    val bitmap =
        textureView.getBitmap(
            Bitmap.createBitmap(textureView.width, textureView.height, Bitmap.Config.ARGB_8888),
        )

    canvas.save()
    applyTransformations(canvas, textureView)
    // The value is scaled to the paint's 0–255 range; for example, opacity 0.5 gives 127.5, which
    // rounds to 128.
    paint.alpha = (opacity * 255).roundToInt()
    canvas.drawBitmap(bitmap, 0f, 0f, paint)
    textureView.isOpaque = isOpaqueValue
    canvas.restore()
}

private fun applyTransformations(canvas: Canvas, view: View) {
    matrix.set(view.matrix)
    // The position already places the view inside its parent's padding. This translation is
    // applied before the view's own matrix.
    translateMatrix.setTranslate(
        view.left.toFloat(),
        view.top.toFloat(),
    )
    canvas.concat(translateMatrix)
    // Because the matrix is concatenated after the translation, the view's own transform applies
    // in its translated coordinate space.
    canvas.concat(matrix)
}
