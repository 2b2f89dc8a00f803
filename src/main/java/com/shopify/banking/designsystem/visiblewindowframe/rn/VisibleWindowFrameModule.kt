/*
 * Reports to React Native JavaScript, through a promise, the visible display frame of the current
 * activity's window. It rejects when there is no activity, and otherwise resolves with left, top,
 * width and height converted from pixels to density-independent units.
 */
package com.shopify.banking.designsystem.visiblewindowframe.rn

import android.graphics.Rect
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.PixelUtil

@ReactModule(name = VisibleWindowFrameModule.NAME)
class VisibleWindowFrameModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        const val NAME = "VisibleWindowFrameModule"
    }

    override fun getName(): String = NAME

    @ReactMethod
    fun getVisibleWindowFrame(promise: Promise) {
        val activity = reactContext.currentActivity
        val rootView = activity?.window?.decorView?.rootView

        // With no current activity, or no window or decor view, the promise rejects with
        // E_NO_ACTIVITY and never resolves.
        if (rootView == null) {
            promise.reject("E_NO_ACTIVITY", "Visible window frame is unavailable without an active activity.")
            return
        }

        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)

        val value = Arguments.createMap().apply {
            // Each value is divided by screen density: a 1080-pixel width at density 2.625 becomes
            // about 411.4.
            putDouble("left", PixelUtil.toDIPFromPixel(rect.left.toFloat()).toDouble())
            putDouble("top", PixelUtil.toDIPFromPixel(rect.top.toFloat()).toDouble())
            putDouble("width", PixelUtil.toDIPFromPixel(rect.width().toFloat()).toDouble())
            putDouble("height", PixelUtil.toDIPFromPixel(rect.height().toFloat()).toDouble())
        }

        promise.resolve(value)
    }
}
