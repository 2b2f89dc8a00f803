/*
 * Declares the setters that NeobankIconViewManagerDelegate calls. setColor takes the converted
 * color as a nullable Integer.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

import javax.annotation.Nullable;

public interface NeobankIconViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setName(T view, @Nullable String value);
  void setColor(T view, @Nullable Integer value);
}
