/*
 * Declares the fifteen setters that NeobankButtonViewManagerDelegate calls, one for each button
 * prop. Four of them take a primitive boolean and the other eleven take a string that may be null.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

import javax.annotation.Nullable;

public interface NeobankButtonViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setIconPosition(T view, @Nullable String value);
  void setTrackingName(T view, @Nullable String value);
  /**
   * These take a primitive boolean, so the delegate supplies a default before calling them: true
   * for fullWidth and false for the other three.
   */
  void setFullWidth(T view, boolean value);
  void setAccessibilityLabelText(T view, @Nullable String value);
  void setIsDisabled(T view, boolean value);
  void setAccessibilityHintText(T view, @Nullable String value);
  void setIsLoading(T view, boolean value);
  void setLoadingText(T view, @Nullable String value);
  void setIcon(T view, @Nullable String value);
  void setSize(T view, @Nullable String value);
  void setType(T view, @Nullable String value);
  void setLabel(T view, @Nullable String value);
  void setIsDestructive(T view, boolean value);
  void setEmphasis(T view, @Nullable String value);
  void setComponentValue(T view, @Nullable String value);
}
