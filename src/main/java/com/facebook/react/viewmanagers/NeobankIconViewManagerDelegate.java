/*
 * Applies the two props of an icon view. The name is passed on as a nullable string, and the color
 * is converted before it reaches the view manager.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

import javax.annotation.Nullable;

public class NeobankIconViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & NeobankIconViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public NeobankIconViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "name":
        mViewManager.setName(view, value == null ? null : (String) value);
        break;
      case "color":
        // ColorPropConverter turns the JavaScript color value into an Android color integer,
        // resolving it against the view's context. The resulting Integer goes to setColor.
        mViewManager.setColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
