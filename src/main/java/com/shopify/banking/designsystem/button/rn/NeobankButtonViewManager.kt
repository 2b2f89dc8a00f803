/*
 * Exposes NeobankButtonView to React Native. The framework creates each view through
 * createViewInstance, routes every JS prop to the matching setter on the view, and calls
 * onDropViewInstance when the view is removed. Two direct events are registered, so the native
 * event names map to the JS callback props onContentSizeChange and onButtonPress.
 */
package com.shopify.banking.designsystem.button.rn

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.shopify.banking.designsystem.fabric.rn.ContentSizeChangeEvent

class NeobankButtonViewManager : SimpleViewManager<NeobankButtonView>() {

    override fun getName(): String = NAME

    override fun createViewInstance(reactContext: ThemedReactContext): NeobankButtonView =
        NeobankButtonView(reactContext)

    @ReactProp(name = "label")
    fun setLabel(view: NeobankButtonView, value: String?) {
        view.setLabel(value)
    }

    @ReactProp(name = "icon")
    fun setIcon(view: NeobankButtonView, value: String?) {
        view.setIcon(value)
    }

    @ReactProp(name = "iconPosition")
    fun setIconPosition(view: NeobankButtonView, value: String?) {
        view.setIconPosition(value)
    }

    @ReactProp(name = "emphasis")
    fun setEmphasis(view: NeobankButtonView, value: String?) {
        view.setEmphasis(value)
    }

    @ReactProp(name = "size")
    fun setSize(view: NeobankButtonView, value: String?) {
        view.setSize(value)
    }

    /**
     * When JS leaves fullWidth unset or resets it, React Native passes true, so buttons stretch by
     * default. The other boolean props fall back to false.
     */
    @ReactProp(name = "fullWidth", defaultBoolean = true)
    fun setFullWidth(view: NeobankButtonView, value: Boolean) {
        view.setFullWidth(value)
    }

    @ReactProp(name = "type")
    fun setType(view: NeobankButtonView, value: String?) {
        view.setType(value)
    }

    @ReactProp(name = "isDestructive", defaultBoolean = false)
    fun setIsDestructive(view: NeobankButtonView, value: Boolean) {
        view.setIsDestructive(value)
    }

    @ReactProp(name = "isDisabled", defaultBoolean = false)
    fun setIsDisabled(view: NeobankButtonView, value: Boolean) {
        view.setIsDisabled(value)
    }

    @ReactProp(name = "isLoading", defaultBoolean = false)
    fun setIsLoading(view: NeobankButtonView, value: Boolean) {
        view.setIsLoading(value)
    }

    @ReactProp(name = "loadingText")
    fun setLoadingText(view: NeobankButtonView, value: String?) {
        view.setLoadingText(value)
    }

    /**
     * The JS prop names carry a Text suffix but are passed to the view's setAccessibilityLabel and
     * setAccessibilityHint.
     */
    @ReactProp(name = "accessibilityLabelText")
    fun setAccessibilityLabelText(view: NeobankButtonView, value: String?) {
        view.setAccessibilityLabel(value)
    }

    @ReactProp(name = "accessibilityHintText")
    fun setAccessibilityHintText(view: NeobankButtonView, value: String?) {
        view.setAccessibilityHint(value)
    }

    @ReactProp(name = "trackingName")
    fun setTrackingName(view: NeobankButtonView, value: String?) {
        view.setTrackingName(value)
    }

    @ReactProp(name = "componentValue")
    fun setComponentValue(view: NeobankButtonView, value: String?) {
        view.setComponentValue(value)
    }

    /**
     * The view's dispose runs before the base class tears the instance down.
     */
    override fun onDropViewInstance(view: NeobankButtonView) {
        view.dispose()
        super.onDropViewInstance(view)
    }

    /**
     * Each key is a native event name, such as topButtonPress. Its registrationName is the JS prop
     * that receives it, so renaming either side breaks delivery.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return mutableMapOf(
            ContentSizeChangeEvent.EVENT_NAME to registration("onContentSizeChange"),
            PressEvent.EVENT_NAME to registration("onButtonPress"),
        )
    }

    private fun registration(name: String): Map<String, String> {
        return mapOf("registrationName" to name)
    }

    companion object {
        /**
         * NAME must match the component name that JS requires for this native view.
         */
        const val NAME: String = "NeobankButtonView"
    }
}
