/*
 * Declares the three nullable string setters that CashflowTimelineChartViewManagerDelegate calls
 * by prop name.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

import javax.annotation.Nullable;

public interface CashflowTimelineChartViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setCurrentDate(T view, @Nullable String value);
  void setDataPointsJson(T view, @Nullable String value);
  void setSelectedDate(T view, @Nullable String value);
}
