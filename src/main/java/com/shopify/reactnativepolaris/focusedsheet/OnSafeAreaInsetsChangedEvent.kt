/*
 * Direct event that reports a view's safe-area insets to JS as a "safeArea" map with top, left,
 * right and bottom values in density-independent units.
 */
package com.shopify.reactnativepolaris.focusedsheet

import androidx.core.graphics.Insets
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

internal class OnSafeAreaInsetsChangedEvent(
    viewTag: Int,
    private val insets: Insets,
) : Event<OnSafeAreaInsetsChangedEvent>(viewTag) {
    companion object {
        const val EVENT_NAME = "onSafeAreaInsetsChanged"
    }

    override fun getEventName(): String {
        return EVENT_NAME
    }

    override fun dispatch(rctEventEmitter: RCTEventEmitter) {
        val map = Arguments.createMap()
        val insetsMap = Arguments.createMap()
        // Only the left, right and bottom insets are reported; top is always 0.
        insetsMap.putInt("top", 0)
        // Pixels are converted to dp and then truncated by toInt. At density 2.625, 63 px gives
        // 24.0, which becomes 24, and 64 px gives about 24.38, which also becomes 24.
        insetsMap.putInt("left", PixelUtil.toDIPFromPixel(insets.left.toFloat()).toInt())
        insetsMap.putInt("right", PixelUtil.toDIPFromPixel(insets.right.toFloat()).toInt())
        insetsMap.putInt("bottom", PixelUtil.toDIPFromPixel(insets.bottom.toFloat()).toInt())
        map.putMap("safeArea", insetsMap)
        rctEventEmitter.receiveEvent(viewTag, eventName, map)
    }
}
