/*
 * Registers the PullDownMenuView native view with React Native. Each instance is a PullDownMenu,
 * and the title and items props go to its setters, each of which rebuilds the menu. Presses come
 * back to JS as the direct event onActionPress, and the openMenu command shows the menu.
 */
package com.shopify.reactnativepolaris.pulldownbutton

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.view.ReactClippingViewManager

/**
 * ViewManager for the `PullDownMenuView` native view backed by
 * [PullDownMenu]. The menu is opened through the `openMenu` command.
 */
class PullDownMenuViewManager : ReactClippingViewManager<PullDownMenu>() {

  override fun getName() = "PullDownMenuView"

  override fun createViewInstance(reactContext: ThemedReactContext): PullDownMenu {
    return PullDownMenu(reactContext)
  }

  @ReactProp(name = "title")
  fun setTitle(view: PullDownMenu, title: String?) {
    view.setTitle(title)
  }

  @ReactProp(name = "items")
  fun setItems(view: PullDownMenu, items: ReadableArray) {
    view.setItems(items)
  }

  /**
   * Maps the native event name to the JS prop onActionPress, which receives the events that
   * PullDownMenu emits.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    return MapBuilder.of(
      "onActionPress",
      MapBuilder.of("registrationName", "onActionPress"),
    )
  }

  override fun receiveCommand(root: PullDownMenu, commandId: String, args: ReadableArray?) {
    super.receiveCommand(root, commandId, args)
    // After the base class has seen the command, any command ID other than openMenu is ignored
    // here.
    if (commandId == "openMenu") {
      root.openMenu()
    }
  }
}
