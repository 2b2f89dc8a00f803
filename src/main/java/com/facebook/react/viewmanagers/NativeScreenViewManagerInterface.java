/*
 * Declares the setters and the single command handler that NativeScreenViewManagerDelegate calls.
 * resolveNavigationResult receives its three strings in the same order as the command's argument
 * array.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

import javax.annotation.Nullable;

public interface NativeScreenViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setPresentationStyle(T view, @Nullable String value);
  void setScreenId(T view, @Nullable String value);
  void setParamsJson(T view, @Nullable String value);
  void resolveNavigationResult(T view, String requestId, String resultJson, String error);
}
