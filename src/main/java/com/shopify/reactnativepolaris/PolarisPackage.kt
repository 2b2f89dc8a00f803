/*
 * Registers this library with React Native. When the native modules are created, it adds the
 * "Inter" font to React's font manager and returns the accessibility, long-press timeout and
 * haptic feedback modules. It also supplies the menu picker, focused sheet and pull-down menu view
 * managers.
 */
package com.shopify.reactnativepolaris

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.views.text.ReactFontManager
import com.shopify.reactnativepolaris.accessibilityInfo.AccessibilityInfoNativeModule
import com.shopify.reactnativepolaris.focusedsheet.FocusedSheetViewManager
import com.shopify.reactnativepolaris.hapticFeedback.HapticFeedbackNativeModule
import com.shopify.reactnativepolaris.longPressTimeout.LongPressTimeoutNativeModule
import com.shopify.reactnativepolaris.menupicker.MenuPickerViewManager
import com.shopify.reactnativepolaris.pulldownbutton.PullDownMenuViewManager

class PolarisPackage : ReactPackage {

    /**
     * Passes the lookup to the default ReactPackage implementation without changing it.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return super.getModule(name, reactContext)
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Runs as a side effect each time modules are created, so the font is registered before
        // any of these modules are returned.
        ReactFontManager.getInstance().addCustomFont(reactContext, "Inter", R.font.inter)

        return listOf(
                AccessibilityInfoNativeModule(reactContext),
                LongPressTimeoutNativeModule(reactContext),
                HapticFeedbackNativeModule(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf(
        MenuPickerViewManager(),
        FocusedSheetViewManager(),
        PullDownMenuViewManager()
    )

}
