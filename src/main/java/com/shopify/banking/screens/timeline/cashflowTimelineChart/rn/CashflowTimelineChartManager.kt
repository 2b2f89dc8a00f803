/*
 * Bridges the native CashflowTimelineChartView to React Native: createViewInstance builds the
 * view, and each of the three string props is handed straight to the matching setter on the view.
 */
package com.shopify.banking.screens.timeline.cashflowTimelineChart.rn

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.CashflowTimelineChartViewManagerDelegate
import com.facebook.react.viewmanagers.CashflowTimelineChartViewManagerInterface
import com.shopify.banking.screens.timeline.cashflowTimelineChart.CashflowTimelineChartView

class CashflowTimelineChartManager : SimpleViewManager<CashflowTimelineChartView>(),
  CashflowTimelineChartViewManagerInterface<CashflowTimelineChartView> {
  /**
   * Built with this manager, so the generated delegate routes incoming prop updates to the
   * overriding setters below.
   */
  private val delegate = CashflowTimelineChartViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<CashflowTimelineChartView> = delegate

  /**
   * React Native looks the manager up by this name, so the JavaScript component must use the same
   * string.
   */
  override fun getName(): String = "CashflowTimelineChartView"

  override fun createViewInstance(reactContext: ThemedReactContext): CashflowTimelineChartView =
    CashflowTimelineChartView(reactContext)

  /**
   * Forwarded unchanged, including null.
   */
  @ReactProp(name = "dataPointsJson")
  override fun setDataPointsJson(view: CashflowTimelineChartView, dataPointsJson: String?) {
    view.setDataPointsJson(dataPointsJson)
  }

  @ReactProp(name = "currentDate")
  override fun setCurrentDate(view: CashflowTimelineChartView, currentDate: String?) {
    view.setCurrentDate(currentDate)
  }

  @ReactProp(name = "selectedDate")
  override fun setSelectedDate(view: CashflowTimelineChartView, selectedDate: String?) {
    view.setSelectedDate(selectedDate)
  }
}
