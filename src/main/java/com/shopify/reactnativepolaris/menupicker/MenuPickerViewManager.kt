/*
 * Registers MenuPickerView with React Native under the name "MenuPickerView". Each JavaScript prop
 * is forwarded unchanged to the matching view setter. The manager also declares the two events the
 * view emits and turns the LAUNCH_MENU command into a launchMenu call.
 */
package com.shopify.reactnativepolaris.menupicker

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.view.ReactClippingViewManager

class MenuPickerViewManager : ReactClippingViewManager<MenuPickerView>() {
    override fun getName(): String {
        return "MenuPickerView"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): MenuPickerView {
        return MenuPickerView(reactContext)
    }

    /**
     * Props are passed through as they arrive; the view itself decides whether items or sections
     * drive the menu.
     */
    @ReactProp(name = "items")
    fun setItems(
        view: MenuPickerView,
        items: ReadableArray,
    ) {
        view.setItems(items)
    }

    @ReactProp(name = "sections")
    fun setSections(
        view: MenuPickerView,
        sections: ReadableArray,
    ) {
        view.setSections(sections)
    }

    @ReactProp(name = "disabled")
    fun setDisabled(
        view: MenuPickerView,
        disabled: Boolean,
    ) {
        view.setDisabled(disabled)
    }

    @ReactProp(name = "selectedItemValue")
    fun setSelectedItemValue(
        view: MenuPickerView,
        value: String?,
    ) {
        view.setSelectedItemValue(value)
    }

    /**
     * Each registrationName is the JavaScript prop that receives the native event the view emits
     * under the same name.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return MapBuilder.of(
            "onActionPress",
            MapBuilder.of("registrationName", "onActionPress"),
            "onMenuStateChange",
            MapBuilder.of("registrationName", "onMenuStateChange"),
        )
    }

    override fun receiveCommand(
        root: MenuPickerView,
        commandId: String,
        args: ReadableArray?,
    ) {
        // The base manager handles its own commands first; any command id other than LAUNCH_MENU
        // is otherwise ignored here.
        super.receiveCommand(root, commandId, args)
        when (commandId) {
            "LAUNCH_MENU" -> root.launchMenu()
        }
    }
}
