/*
 * Registers NeobankIconView with React Native and forwards its "name" and "color" props to the
 * view, which re-rasterizes on a name change but only swaps its tint filter on a color change.
 */
package com.shopify.banking.designsystem.icons.rn

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * React Native view manager exposing [NeobankIconView] under [NAME].
 */
class NeobankIconViewManager : SimpleViewManager<NeobankIconView>() {
  override fun getName(): String = NAME

  override fun createViewInstance(reactContext: ThemedReactContext): NeobankIconView = NeobankIconView(reactContext)

  @ReactProp(name = "name")
  fun setName(view: NeobankIconView, value: String?) {
    view.setIconName(value)
  }

  /**
   * With the "Color" custom type, React Native converts the color to an ARGB Int; null clears the
   * tint.
   */
  @ReactProp(name = "color", customType = "Color")
  fun setColor(view: NeobankIconView, value: Int?) {
    view.setColor(value)
  }

  companion object {
    const val NAME = "NeobankIconView"
  }
}
