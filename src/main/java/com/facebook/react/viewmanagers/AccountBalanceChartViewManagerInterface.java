/*
 * Lists the setters that an account balance chart view manager must implement for the matching
 * delegate to call. Each setter takes the view and a string that may be null.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

import javax.annotation.Nullable;

public interface AccountBalanceChartViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setYAxisMidLabel(T view, @Nullable String value);
  void setCurrentDate(T view, @Nullable String value);
  void setDataPointsJson(T view, @Nullable String value);
  void setSelectedDate(T view, @Nullable String value);
  void setYAxisMaxLabel(T view, @Nullable String value);
  void setYAxisMax(T view, @Nullable String value);
}
