/*
 * Extension helpers for views created by React Native: find the hosting ReactContext, detach a
 * view even while a layout transition still holds it, and send a new size to the legacy UI manager
 * on the native-modules thread.
 */
package com.aldavia.utils

import android.content.MutableContextWrapper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerModule

fun View.requireReactContext(): ReactContext {
    // React Native may wrap the view's context in a MutableContextWrapper, so its base context is
    // tried first; otherwise the view's own context must be a ReactContext, or this throws.
    val wrapper = this.context as? MutableContextWrapper
    return (wrapper?.baseContext ?: this@requireReactContext.context) as? ReactContext
        ?: error("Could not find react context, was this view initialized by react native?")
}

fun View.removeFromParentIgnoringTransitions() {
    val parent = this.parent as? ViewGroup ?: return
    parent.removeView(this)
    var i = 0
    while (this.parent != null) {
        // A running disappear transition can keep the view attached after removeView, so
        // endViewTransition is retried, at most ten times, before this fails.
        check(i < 10) { "Failed to remove view from parent, could not remove it from active transition." }
        parent.endViewTransition(this)
        i++
    }
}

@Deprecated("Fabric / New Architecture - Delete after migration")
fun View.updateReactBounds(
    width: Int,
    height: Int,
    reactContext: ReactContext
) {
    reactContext.runOnNativeModulesQueueThread {
        val uiManager = reactContext.getNativeModule(UIManagerModule::class.java)
        uiManager?.updateNodeSize(id, width, height)
    }
}
