/*
 * Defines a React Native container view that treats its first child as content, can move that
 * content into another such container, and can cover it with a still image. The snapshot is copied
 * from the screen with PixelCopy. If no activity is available or the copy fails, the child is
 * drawn onto a bitmap instead. The image is shown as an extra ImageView child sized to the
 * captured area. onLayout sizes the content child to the container and the image to its recorded
 * size, and transportTo moves the content to the new parent and reports its new size to React
 * Native.
 */
package com.aldavia

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.aldavia.utils.removeFromParentIgnoringTransitions
import com.aldavia.utils.requireReactContext
import com.aldavia.utils.updateReactBounds

@SuppressLint("ViewConstructor")
open class AldaViaTransportableView(context: Context) : ViewGroup(context) {
    /**
     * The cast throws ClassCastException for any other Context; the view manager passes a
     * ThemedReactContext, which is a ReactContext.
     */
    private val reactContext: ReactContext = context as ReactContext
    /**
     * Non-null only while a snapshot is shown; the image is then an extra child of this view,
     * added after the content.
     */
    private var snapshotImageView: ImageView? = null
    /**
     * The width and height the snapshot image is laid out at; reset to zero when the snapshot is
     * removed.
     */
    private var snapshotWidth = 0
    private var snapshotHeight = 0

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t

        // Only index 0 is treated as content; when the snapshot image is the only child, it is
        // skipped here and sized below.
        val child = getChildAt(0)
        if (child != null && child !== snapshotImageView) {
            // Measure and layout the transported child
            val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            child.measure(widthSpec, heightSpec)
            child.layout(0, 0, width, height)
            // Send the layout update to React Native
            child.updateReactBounds(width, height, reactContext)
        }

        // Size of the ImageView must match the size of the Bitmap
        snapshotImageView?.let { snapshotImageView ->
            val widthSpec = MeasureSpec.makeMeasureSpec(snapshotWidth, MeasureSpec.EXACTLY)
            val heightSpec = MeasureSpec.makeMeasureSpec(snapshotHeight, MeasureSpec.EXACTLY)
            snapshotImageView.measure(widthSpec, heightSpec)
            snapshotImageView.layout(0, 0, snapshotWidth, snapshotHeight)
        }
    }

    /**
     * Settles the promise handed over by the native module, resolving with null on each outcome,
     * including when there is no child. A synchronous exception, such as from creating a
     * zero-sized bitmap, reaches the caller, whose catch rejects the promise.
     */
    fun takeSnapshot(promise: Promise) {
        // Remove any existing snapshot
        removeSnapshot()
        
        // Get the first child view
        val child = getChildAt(0) ?: run {
            Log.w("AldaVia", "No child view available for snapshot")
            promise.resolve(null)
            return
        }

        // PixelCopy needs the activity's window
        val activity = reactContext.currentActivity
        if (activity == null) {
            Log.w("AldaVia", "Activity not available, falling back to View.snapshot()")
            // The bitmap takes the child's size while the image view takes the container's; for
            // example, a 300x200 child in a 320x240 container gives a 300x200 bitmap shown in a
            // 320x240 image view.
            displaySnapshotBitmap(child.snapshot(), width, height)
            promise.resolve(null)
            return
        }

        captureWithPixelCopy(child, activity, promise)
    }

    /**
     * Capture snapshot using PixelCopy API (API 26+), copying what is on screen.
     */
    private fun captureWithPixelCopy(child: View, activity: Activity, promise: Promise) {
        // The capture rectangle takes its size from this container and its origin from the child's
        // position in the window; for example, a child at (0, 120) in a 1080x600 container copies
        // window pixels (0,120) to (1080,720).
        val captureWidth = width
        val captureHeight = height
        
        // Get the child's position in the window
        val location = IntArray(2)
        child.getLocationInWindow(location)
        val srcRect = Rect(
            location[0],
            location[1],
            location[0] + captureWidth,
            location[1] + captureHeight
        )

        // Create bitmap with alpha support
        val bitmap = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888)

        // Request pixel copy
        PixelCopy.request(
            activity.window,
            srcRect,
            bitmap,
            { result ->
                if (result == PixelCopy.SUCCESS) {
                    // The callback runs through a main-looper Handler, so the image view is added
                    // on the UI thread.
                    Log.d("AldaVia", "PixelCopy SUCCESS")
                    displaySnapshotBitmap(bitmap, captureWidth, captureHeight)
                    promise.resolve(null)
                } else {
                    // Fallback to View.snapshot() if PixelCopy fails
                    Log.w("AldaVia", "PixelCopy failed with code $result, falling back to View.snapshot()")
                    displaySnapshotBitmap(child.snapshot(), captureWidth, captureHeight)
                    promise.resolve(null)
                }
            },
            Handler(Looper.getMainLooper())
        )
    }

    /**
     * Create and display the snapshot ImageView with the given bitmap.
     */
    private fun displaySnapshotBitmap(bitmap: Bitmap, captureWidth: Int, captureHeight: Int) {
        // Recorded so later onLayout passes keep the image at the captured size rather than the
        // container's size.
        snapshotWidth = captureWidth
        snapshotHeight = captureHeight

        val imageView = ImageView(requireReactContext())
        imageView.setImageBitmap(bitmap)
        // Added after the existing children, so it draws over the content child at index 0.
        addView(imageView)
        snapshotImageView = imageView
        
        // Force layout
        val widthSpec = MeasureSpec.makeMeasureSpec(snapshotWidth, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(snapshotHeight, MeasureSpec.EXACTLY)
        // Laid out at once so the image has its size before the next layout pass.
        imageView.measure(widthSpec, heightSpec)
        imageView.layout(0, 0, snapshotWidth, snapshotHeight)
        Log.d("AldaVia", "$$$ Bitmap size: ${bitmap.width}x${bitmap.height}, " +
                "ImageView layout: ${snapshotWidth}x${snapshotHeight}, " +
                "ImageView actual: ${imageView.width}x${imageView.height}")
    }

    fun removeSnapshot() {
        snapshotImageView?.let {
            it.removeFromParentIgnoringTransitions()
        }
        // Reset even when no snapshot existed, so repeated calls leave the same empty state.
        snapshotImageView = null
        snapshotWidth = 0
        snapshotHeight = 0
    }

    /**
     * Moves only the content: a snapshot image shown here stays behind in this view, and with no
     * content child the call throws.
     */
    fun transportTo(transportView: AldaViaTransportableView) {
        // A snapshot image is not content: with no content child the transport fails.
        val child = getChildAt(0)?.takeIf { it !== snapshotImageView } ?: error("No content to transport")
        child.removeFromParentIgnoringTransitions()

        // Index 0 puts the content before any snapshot image already in the target, so the
        // target's onLayout treats it as content and the image still draws on top.
        transportView.addView(child, 0)

        // Force measure and layout with the size of the transport container
        val widthSpec = MeasureSpec.makeMeasureSpec(transportView.width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(transportView.height, MeasureSpec.EXACTLY)
        child.measure(widthSpec, heightSpec)
        // The target's current size is used, so a target that has not been laid out yet gives the
        // child 0x0 until its own onLayout resizes it.
        child.layout(0, 0, transportView.width, transportView.height)
        
        // Tell React Native about the child's new size
        child.updateReactBounds(transportView.width, transportView.height, reactContext)

        // Focuses the first WebView found in the moved content, if there is one.
        focusWebView(child)
    }

    private fun focusWebView(view: View) {
        val webView = findWebView(view)
        webView?.requestFocus()
    }

    /**
     * Searches depth-first in child order: returns the view itself if it is a WebView, otherwise
     * the first match among its descendants, or null.
     */
    private fun findWebView(view: View): WebView? {
        if (view is WebView) return view
        
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = findWebView(view.getChildAt(i))
                if (result != null) return result
            }
        }
        return null
    }
}

/**
 * Draws the view's current state into a new ARGB_8888 bitmap of the same size; the view needs a
 * positive width and height, otherwise IllegalStateException is thrown.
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
