/*
 * Routes props that JavaScript sets on an account balance chart view to the matching typed setter
 * on the view manager. setProperty switches on the prop name, casts the value to String and calls
 * that setter. Any other name goes to the base delegate, which handles the props common to all
 * views.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

import javax.annotation.Nullable;

public class AccountBalanceChartViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & AccountBalanceChartViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public AccountBalanceChartViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // All six props are strings with no default, so a null value reaches the setter as null. A
    // non-null value of another type fails the cast with a ClassCastException.
    switch (propName) {
      case "yAxisMidLabel":
        mViewManager.setYAxisMidLabel(view, value == null ? null : (String) value);
        break;
      case "currentDate":
        mViewManager.setCurrentDate(view, value == null ? null : (String) value);
        break;
      case "dataPointsJson":
        mViewManager.setDataPointsJson(view, value == null ? null : (String) value);
        break;
      case "selectedDate":
        mViewManager.setSelectedDate(view, value == null ? null : (String) value);
        break;
      case "yAxisMaxLabel":
        mViewManager.setYAxisMaxLabel(view, value == null ? null : (String) value);
        break;
      case "yAxisMax":
        mViewManager.setYAxisMax(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
