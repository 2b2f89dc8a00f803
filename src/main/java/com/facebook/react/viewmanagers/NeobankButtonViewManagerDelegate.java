/*
 * Dispatches each prop set on a button view to the matching setter on its view manager, putting a
 * default in place of null for each prop. Props not named here go to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

import javax.annotation.Nullable;

public class NeobankButtonViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & NeobankButtonViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public NeobankButtonViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // Null handling differs by prop. iconPosition becomes "leading" and size becomes "regular".
    // fullWidth becomes true, and isDisabled, isLoading and isDestructive become false.
    // trackingName, icon, type and componentValue become the empty string. The accessibility
    // texts, loadingText, label and emphasis stay null.
    switch (propName) {
      case "iconPosition":
        mViewManager.setIconPosition(view, value == null ? "leading" : (String) value);
        break;
      case "trackingName":
        mViewManager.setTrackingName(view, value == null ? "" : (String) value);
        break;
      case "fullWidth":
        // The cast unboxes a Boolean into the primitive the setter takes. Because null yields true
        // here, a button is full width unless JavaScript sends false.
        mViewManager.setFullWidth(view, value == null ? true : (boolean) value);
        break;
      case "accessibilityLabelText":
        mViewManager.setAccessibilityLabelText(view, value == null ? null : (String) value);
        break;
      case "isDisabled":
        // Primitive boolean setters cannot take null, so every boolean case here needs its
        // default. Without it, unboxing a null value would throw.
        mViewManager.setIsDisabled(view, value == null ? false : (boolean) value);
        break;
      case "accessibilityHintText":
        mViewManager.setAccessibilityHintText(view, value == null ? null : (String) value);
        break;
      case "isLoading":
        mViewManager.setIsLoading(view, value == null ? false : (boolean) value);
        break;
      case "loadingText":
        mViewManager.setLoadingText(view, value == null ? null : (String) value);
        break;
      case "icon":
        mViewManager.setIcon(view, value == null ? "" : (String) value);
        break;
      case "size":
        mViewManager.setSize(view, value == null ? "regular" : (String) value);
        break;
      case "type":
        mViewManager.setType(view, value == null ? "" : (String) value);
        break;
      case "label":
        mViewManager.setLabel(view, value == null ? null : (String) value);
        break;
      case "isDestructive":
        mViewManager.setIsDestructive(view, value == null ? false : (boolean) value);
        break;
      case "emphasis":
        mViewManager.setEmphasis(view, value == null ? null : (String) value);
        break;
      case "componentValue":
        mViewManager.setComponentValue(view, value == null ? "" : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
