/*
 * Launches MainActivity under Robolectric with a shadow on the React context's device-event
 * emitter, so every emitted event is stored in a list instead of sent. The test checks the
 * edge-to-edge window setup, then follows one window size through the React host while it has no
 * context. It checks that the size reaches JS once the context is back and that repeated layouts
 * do not resend it. The list lives in a companion object, so it is shared across tests and must be
 * cleared before use.
 */
package com.shopify.banking

import android.graphics.Color
import android.os.Looper
import android.view.View
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.runtime.BridgelessReactContext
import com.shopify.testing.awaitMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The JavaScript side of the app's React context: records the device events that reach it. */
@Implements(BridgelessReactContext::class)
class JsSideDeviceEvents {
    @Implementation
    fun emitDeviceEvent(eventName: String, data: Any?) {
        // Appends the name and payload, so every emitted event is kept in call order for the test
        // to filter.
        events += eventName to data
    }

    companion object {
        val events = mutableListOf<Pair<String, Any?>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JsSideDeviceEvents::class])
class MainActivityTest {
    @Test
    fun launchesEdgeToEdgeAndSendsEachNewSizeOnce() {
        // Cleared first because the companion list outlives a single test.
        JsSideDeviceEvents.events.clear()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertFalse(activity.window.decorView.fitsSystemWindows)
        val content = activity.findViewById<View>(android.R.id.content)!!
        // A new size while the React host has no context is sent once the context is there.
        val reactHost = (activity.application as ReactApplication).reactHost!!
        // Destroying the host is asynchronous, so the main looper is run until the context is
        // really gone before the layout below.
        reactHost.destroy("no context yet", null)
        awaitMainLooper { reactHost.currentReactContext == null }
        // Sizes the decor view to 500 x 900 px and fires a layout pass while no React context
        // exists.
        activity.window.decorView.layout(0, 0, 500, 900)
        content.viewTreeObserver.dispatchOnGlobalLayout()
        // Once start() has produced a context, two more layout passes at the unchanged size
        // follow.
        reactHost.start()
        awaitMainLooper { reactHost.currentReactContext != null }
        content.viewTreeObserver.dispatchOnGlobalLayout()
        content.viewTreeObserver.dispatchOnGlobalLayout()

        val sent = JsSideDeviceEvents.events.filter { it.first == "didUpdateDimensions" }.map { it.second as ReadableMap }
        // Two events in total, and the second carries the 500 px width, so the later layouts at
        // the same size added nothing.
        assertEquals(2, sent.size)
        assertTrue(sent.all { it.getBoolean("_containsEdgeToEdgeDimensions") })
        assertEquals(500.0, sent[1].getMap("windowPhysicalPixels")!!.getDouble("width"), 0.0)
    }
}
