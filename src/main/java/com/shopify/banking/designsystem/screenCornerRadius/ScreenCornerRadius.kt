package com.shopify.banking.designsystem.screenCornerRadius

import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.RoundedCorner
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.PixelUtil

/** The rounded-corner radius of the device's screen. */
object ScreenCornerRadius {
    /**
     * The default display's top-left corner radius in dp; 0 when the display reports none or the
     * system (before Android 12) cannot tell.
     */
    fun cornerRadius(context: ReactApplicationContext): Float {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return 0f
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        val radiusPx = display?.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)?.radius ?: 0
        return PixelUtil.toDIPFromPixel(radiusPx.toFloat())
    }
}
