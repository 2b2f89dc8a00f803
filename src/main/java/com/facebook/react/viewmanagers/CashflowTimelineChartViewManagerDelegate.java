/*
 * Maps the three string props of a cashflow timeline chart view onto the view manager's setters,
 * and passes every other prop name to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

import javax.annotation.Nullable;

public class CashflowTimelineChartViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CashflowTimelineChartViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CashflowTimelineChartViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // Each value is cast to String and null is passed through unchanged. When a prop is removed on
    // the JavaScript side, the setter receives null, not an empty string.
    switch (propName) {
      case "currentDate":
        mViewManager.setCurrentDate(view, value == null ? null : (String) value);
        break;
      case "dataPointsJson":
        mViewManager.setDataPointsJson(view, value == null ? null : (String) value);
        break;
      case "selectedDate":
        mViewManager.setSelectedDate(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
