/*
 * Hosts the React Native root component "Balance" in an edge-to-edge window and keeps JS informed
 * of the window size. onCreate installs the react-native-screens fragment factory before
 * super.onCreate, then makes the system bars transparent. Attaching to the window registers a
 * global layout listener on the content view. It recomputes display metrics from the decor view
 * and emits "didUpdateDimensions" only when the payload differs from the last one sent. Detaching
 * removes that same listener instance.
 */
package com.shopify.banking

import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory

class MainActivity : ReactActivity() {

    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = EdgeToEdgeDimensionsEmitterGlobalLayoutListener()

    override fun getMainComponentName(): String = "Balance"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory must be set before super.onCreate, because fragments are restored from
        // savedInstanceState there and need it.
        supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
        super.onCreate(savedInstanceState)

        // Alpha 0x80 makes this navigation bar scrim about half opaque.
        val lightScrimWithContrast = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, lightScrimWithContrast)
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        findViewById<View>(android.R.id.content)?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        findViewById<View>(android.R.id.content)?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    private inner class EdgeToEdgeDimensionsEmitterGlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Last payload sent to JS, compared by value so that layout passes with unchanged
         * dimensions send nothing.
         */
        private var previousDisplayMetricsPayload: WritableMap? = null

        override fun onGlobalLayout() {
            val displayMetrics = DisplayMetrics()
            displayMetrics.setTo(resources.displayMetrics)
            // Width and height come from the decor view, so the reported size includes the area
            // behind the transparent system bars.
            displayMetrics.widthPixels = window.decorView.width
            displayMetrics.heightPixels = window.decorView.height
            DisplayMetricsHolder.setWindowDisplayMetrics(displayMetrics)

            val displayMetricsWritableMap =
                try {
                    DisplayMetricsHolder.getDisplayMetricsWritableMap(resources.configuration.fontScale.toDouble()).apply {
                        putBoolean("_containsEdgeToEdgeDimensions", true)
                    }
                } catch (_: Exception) {
                    return
                }
            if (displayMetricsWritableMap != previousDisplayMetricsPayload) {
                val reactHost = (application as ReactApplication).reactHost
                // With no React context nothing is sent or recorded, so a later layout pass sends
                // the same dimensions.
                val reactContext = reactHost?.currentReactContext ?: return
                // A copy is stored because the original map is handed off to the event emitter.
                previousDisplayMetricsPayload = displayMetricsWritableMap.copy()
                reactContext.emitDeviceEvent("didUpdateDimensions", displayMetricsWritableMap)
            }
        }
    }
}
