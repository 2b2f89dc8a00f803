/*
 * Connects a React Native component named FocusedSheet to FocusedSheetView by passing JS props to
 * the view's setters. The visible prop calls show or dismiss. Children are tracked through the
 * view's react-child methods rather than its plain Android children. Two direct events are
 * exported so JS can learn of dismissal and of safe-area inset changes.
 */
package com.shopify.reactnativepolaris.focusedsheet

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class FocusedSheetViewManager : ViewGroupManager<FocusedSheetView>() {
    override fun getName(): String {
        return "FocusedSheet"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): FocusedSheetView {
        return FocusedSheetView(reactContext)
    }

    @Suppress("unused")
    @ReactProp(name = "visible")
    fun setVisible(view: FocusedSheetView, isVisible: Boolean) {
        // Each update of the prop calls exactly one of show or dismiss, so JS controls
        // presentation by flipping this flag.
        if (isVisible) {
            view.show()
        } else {
            view.dismiss()
        }
    }

    @Suppress("unused")
    @ReactProp(name = "sheetSizes")
    fun setSheetSizes(view: FocusedSheetView, sheetSizes: ReadableArray) {
        view.sheetSizes = sheetSizes
    }

    @Suppress("unused")
    @ReactProp(name = "safeAreaEnabled")
    fun setEdgeToEdgeEnabled(view: FocusedSheetView, safeAreaEnabled: Boolean) {
        view.isEdgeToEdgeEnabled = safeAreaEnabled
    }

    @Suppress("unused")
    @ReactProp(name = "nativelyLaunched")
    fun setNativelyLaunched(view: FocusedSheetView, nativelyLaunched: Boolean) {
        view.isNativelyLaunched = nativelyLaunched
    }

    /**
     * These four overrides send child bookkeeping to the view's react-child list, so the counts
     * and indices React uses refer to that list and not to the view's direct Android children.
     */
    override fun getChildCount(parent: FocusedSheetView): Int {
        return parent.reactChildCount
    }

    override fun getChildAt(parent: FocusedSheetView, index: Int): View {
        return parent.getReactChildAt(index)
    }

    override fun addView(parent: FocusedSheetView, child: View, index: Int) {
        parent.addReactChild(child, index)
    }

    override fun removeViewAt(parent: FocusedSheetView, index: Int) {
        parent.removeReactChildAt(index)
    }

    /**
     * Each registrationName equals its event name, so JS receives the events through props named
     * onDismiss and onSafeAreaInsetsChanged.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
        return mutableMapOf(
            OnDismissEvent.EVENT_NAME to mutableMapOf("registrationName" to OnDismissEvent.EVENT_NAME),
            OnSafeAreaInsetsChangedEvent.EVENT_NAME to mutableMapOf("registrationName" to OnSafeAreaInsetsChangedEvent.EVENT_NAME),
        )
    }
}
