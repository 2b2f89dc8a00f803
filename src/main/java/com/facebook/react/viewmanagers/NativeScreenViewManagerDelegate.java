/*
 * Applies JavaScript props and commands to a native screen view through its view manager.
 * setProperty handles three string props and passes other names to the base delegate.
 * receiveCommand unpacks the resolveNavigationResult argument array into a direct method call.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

import javax.annotation.Nullable;

public class NativeScreenViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & NativeScreenViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public NativeScreenViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "presentationStyle":
        // Unlike screenId and paramsJson, a null presentationStyle is replaced, so the setter
        // receives "default" and never null.
        mViewManager.setPresentationStyle(view, value == null ? "default" : (String) value);
        break;
      case "screenId":
        mViewManager.setScreenId(view, value == null ? null : (String) value);
        break;
      case "paramsJson":
        mViewManager.setParamsJson(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, ReadableArray args) {
    // Command names other than resolveNavigationResult match no case and are ignored without an
    // error.
    switch (commandName) {
      case "resolveNavigationResult":
        // args must hold at least three string entries. They are passed in order as requestId,
        // resultJson and error.
        mViewManager.resolveNavigationResult(view, args.getString(0), args.getString(1), args.getString(2));
        break;
    }
  }
}
