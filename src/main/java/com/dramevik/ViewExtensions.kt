/*
 * Extension functions for Android views that render a region of a view to a Base64 PNG string,
 * hide the soft keyboard and then clear focus before running a callback, and turn off scrollbars
 * and fading edges on ScrollViews in the view tree. The snapshot first draws the view normally,
 * then passes the same canvas to drawSkiaViewIfNeeded to paint TextureView frames on top. The
 * scrollbar function gets its ScrollViews from a breadth-first search of the tree.
 */
package com.dramevik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import java.io.ByteArrayOutputStream

fun View.toBase64Image(x: Int, y: Int, width: Int, height: Int): String {
    // The bitmap is enlarged by x and y so the requested region fits inside it; for example, x=10
    // and width=100 give a 110-pixel-wide bitmap, which is cropped back to 100 pixels.
    val image =
        Bitmap.createBitmap(width + x, height + y, Bitmap.Config.ARGB_8888).apply {
            // The normal draw runs first, so TextureView content painted afterwards lands on top
            // of it.
            Canvas(this)
                .also { this@toBase64Image.draw(it) }
                .also { drawSkiaViewIfNeeded(it) }
        }

    val croppedImage = Bitmap.createBitmap(image, x, y, width, height)

    val stream = ByteArrayOutputStream()
    croppedImage.compress(Bitmap.CompressFormat.PNG, 100, stream)
    val byteArray = stream.toByteArray()

    // Base64.DEFAULT inserts line breaks into long output.
    return Base64.encodeToString(byteArray, Base64.DEFAULT)
}

fun View.clearTreeFocus(onFocusCleared: () -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    val inputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    val hidden =
        inputMethodManager.hideSoftInputFromWindow(
            windowToken,
            0,
            object : ResultReceiver(handler) {
                // The receiver runs on the main looper, so focus is cleared on the UI thread once
                // the keyboard reports its result.
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    super.onReceiveResult(resultCode, resultData)
                    findFocus()?.clearFocus()

                    onFocusCleared()
                }
            },
        )

    // When nothing was hidden the receiver isn't called, so report completion directly
    if (!hidden) {
        onFocusCleared()
    }
}

fun View.disableScrollbars() {
    findChildViews<ScrollView>().forEach { scrollView ->
        scrollView.isVerticalFadingEdgeEnabled = false
        scrollView.isHorizontalFadingEdgeEnabled = false

        scrollView.isVerticalScrollBarEnabled = false
        scrollView.isHorizontalScrollBarEnabled = false

        scrollView.invalidate()
    }
}

/**
 * The search is lazy and breadth-first. A view that matches TView is yielded and its own children
 * are not searched, so a ScrollView nested inside another matching ScrollView is not returned.
 */
private inline fun <reified TView> View.findChildViews(): Sequence<TView> = sequence {
    val q = ArrayDeque<View>().apply { add(this@findChildViews) }
    while (q.isNotEmpty()) {
        val view = q.removeFirst()
        when (view) {
            is TView -> yield(view)
            is ViewGroup -> repeat(view.childCount) { q.add(view.getChildAt(it)) }
            else -> Unit
        }
    }
}
