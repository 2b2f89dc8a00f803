/*
 * Watches the IME inset on the current activity's decor view and sends keyboard height changes to
 * JavaScript as device events, with sizes converted to DIP. The inset listener is attached in
 * onHostResume and removed in onHostDestroy. It shares previousKeyboardHeight with those lifecycle
 * methods, which reset it to -1 so the next inset pass is never treated as a repeat.
 */
package com.shopify.banking.modules

import android.graphics.Rect
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.PixelUtil

/**
 * A module that listens for keyboard height changes and emits events to JavaScript.
 * It uses androidx.core.view WindowInsetsCompat to detect IME visibility and height changes.
 *
 * The module emits a "keyboardDidChangeFrame" event with the following data:
 * {
 *   endCoordinates: { height, width, screenX, screenY },
 *   duration: number,
 *   easing: string
 * }
 */
class KeyboardHeightChangeModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
  /**
   * -1 never equals a computed height, which is at least 0, so the first pass after a reset is not
   * skipped as a duplicate.
   */
  private var previousKeyboardHeight: Int = -1

  private val windowInsetsListener =
      OnApplyWindowInsetsListener { _, insets ->
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val screenFrame = Rect()
        // The system-bar part is subtracted so only the keyboard itself counts. For example,
        // ime.bottom 900 and systemBars.bottom 126 give 774; with the keyboard hidden, 0 − 126 is
        // clamped to 0.
        val keyboardVisibleHeight = (ime.bottom - systemBars.bottom).coerceAtLeast(0)

        // Repeated inset passes with the same height, or passes with no live React instance,
        // return the insets untouched and emit nothing.
        if (!reactContext.hasActiveReactInstance() ||
            keyboardVisibleHeight == previousKeyboardHeight) {
          return@OnApplyWindowInsetsListener insets
        }

        previousKeyboardHeight = keyboardVisibleHeight

        // The stored height is updated above either way, but an event is built only when the IME
        // inset bottom is nonzero.
        if (ime.bottom > 0) {
          reactApplicationContext.currentActivity
              ?.window
              ?.decorView
              ?.rootView
              ?.getWindowVisibleDisplayFrame(screenFrame)

          val eventData =
              Arguments.createMap().apply {
                val endCoordinates =
                    Arguments.createMap().apply {
                      putDouble("height", PixelUtil.toDIPFromPixel(keyboardVisibleHeight.toFloat()).toDouble())
                      putDouble(
                          "width",
                          PixelUtil.toDIPFromPixel(screenFrame.width().toFloat()).toDouble())
                      putDouble("screenX", PixelUtil.toDIPFromPixel(screenFrame.left.toFloat()).toDouble())
                      // screenY is the bottom edge of the window's visible display frame, and
                      // screenX is its left edge.
                      putDouble("screenY", PixelUtil.toDIPFromPixel(screenFrame.bottom.toFloat()).toDouble())
                    }
                putMap("endCoordinates", endCoordinates)
                putString("easing", "keyboard")
                putDouble("duration", 0.0)
              }
          reactContext.emitDeviceEvent("keyboardDidChangeFrame", eventData)
        }

        // The insets are returned unconsumed, so the view hierarchy still applies them as usual.
        insets
      }

  override fun getName(): String = "KeyboardHeightChangeModule"

  init {
    reactContext.addLifecycleEventListener(this)
  }

  override fun onHostResume() {
    // A resumed activity may hold a different decor view or keyboard state, so the duplicate check
    // starts fresh.
    previousKeyboardHeight = -1
    reactApplicationContext.currentActivity?.let { activity ->
      ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView, windowInsetsListener)
    }
  }

  override fun onHostPause() {
  }

  override fun onHostDestroy() {
    reactApplicationContext.currentActivity?.let { activity ->
      ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView, null)
    }
    previousKeyboardHeight = -1
  }
}
