/*
 * React Native module that JS calls with an integer code. The code is mapped to a Vibration, and
 * the matching platform haptic constant is played on the current activity's content root view.
 * Nothing happens when the code is unknown, when there is no current activity, or when the content
 * view is missing.
 */
package com.shopify.reactnativepolaris.hapticFeedback

import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class HapticFeedbackNativeModule(reactApplicationContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactApplicationContext) {
    override fun getName(): String {
        return "HapticFeedbackNativeModule"
    }

    // The type is the integer value of a Vibration; unknown values are ignored
    @ReactMethod
    fun requestHapticFeedback(type: Int) {
        val vibration = Vibration.fromInt(type) ?: return

        vibrate(type = vibration)
    }

    private fun vibrate(type: Vibration) {
        // With no current activity, for example while the app is in the background, the request is
        // dropped silently.
        val activity = reactApplicationContext.currentActivity ?: return
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return

        when (type) {
            Vibration.NotificationSuccess -> {
                root.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            }

            Vibration.NotificationError -> {
                root.performHapticFeedback(HapticFeedbackConstants.REJECT)
            }

            Vibration.Selection -> {
                root.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }

            Vibration.ScrubTick -> {
                root.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
            }

            // ScrubEdge uses the same constant as ScrubTick, so the two feel identical.
            Vibration.ScrubEdge -> {
                root.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
            }

            Vibration.InventoryBarcodeScanned -> {
                // FLAG_IGNORE_GLOBAL_SETTING asks for feedback even when the user has turned off
                // haptic feedback in system settings.
                root.performHapticFeedback(
                    HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                )
            }
        }
    }
}
