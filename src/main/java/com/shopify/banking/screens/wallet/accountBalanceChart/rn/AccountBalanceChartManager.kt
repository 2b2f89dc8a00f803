/*
 * Connects the React Native chart component to its native view in both directions. Incoming props
 * reach the override setters through the generated delegate, and each setter hands its string,
 * null included, straight to the view. Outgoing, every view created here gets a callback that
 * wraps a date key in a SelectionChangeEvent and sends it through the event dispatcher found for
 * that view's tag. The exported constants tie that event's name to the JS handler prop, and the
 * callback is assigned at creation so selections can reach JS from the first touch.
 */
package com.shopify.banking.screens.wallet.accountBalanceChart.rn

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.AccountBalanceChartViewManagerDelegate
import com.facebook.react.viewmanagers.AccountBalanceChartViewManagerInterface
import com.shopify.banking.screens.wallet.accountBalanceChart.AccountBalanceChartView

/**
 * ViewManager for the native account-balance chart. It takes string props from JS
 * (`dataPointsJson`, `currentDate`, `selectedDate` and yAxis metadata) and passes them to
 * [AccountBalanceChartView]. A selection DIRECT event surfaces date-key transitions back to JS.
 */
class AccountBalanceChartManager : SimpleViewManager<AccountBalanceChartView>(),
  AccountBalanceChartViewManagerInterface<AccountBalanceChartView> {
  /**
   * Built from this manager so the delegate's prop calls land on the override setters below.
   */
  private val delegate = AccountBalanceChartViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<AccountBalanceChartView> = delegate

  override fun getName(): String = "AccountBalanceChartView"

  override fun createViewInstance(reactContext: ThemedReactContext): AccountBalanceChartView {
    val view = AccountBalanceChartView(reactContext)
    // The lambda captures this view and context, so each chart reports only its own selections.
    view.onSelectionChange = { dateKey ->
      dispatchSelection(reactContext, view, dateKey)
    }
    return view
  }

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    val constants = mutableMapOf<String, Any>()
    constants[SelectionChangeEvent.EVENT_NAME] = mapOf("registrationName" to "onSelectionChange")
    return constants
  }

  private fun dispatchSelection(
    reactContext: ThemedReactContext,
    view: AccountBalanceChartView,
    dateKey: String
  ) {
    val surfaceId = UIManagerHelper.getSurfaceId(view)
    // If no dispatcher is found for the view's tag, the ?. call drops the event without error.
    UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)?.dispatchEvent(
      SelectionChangeEvent(surfaceId, view.id, dateKey)
    )
  }

  @ReactProp(name = "currentDate")
  override fun setCurrentDate(view: AccountBalanceChartView, currentDate: String?) {
    // Null props are forwarded unchanged; the view decides what a missing date means.
    view.setCurrentDate(currentDate)
  }

  @ReactProp(name = "selectedDate")
  override fun setSelectedDate(view: AccountBalanceChartView, selectedDate: String?) {
    view.setSelectedDate(selectedDate)
  }

  @ReactProp(name = "dataPointsJson")
  override fun setDataPointsJson(view: AccountBalanceChartView, dataPointsJson: String?) {
    view.setDataPointsJson(dataPointsJson)
  }

  @ReactProp(name = "yAxisMax")
  override fun setYAxisMax(view: AccountBalanceChartView, yAxisMax: String?) {
    view.setYAxisMax(yAxisMax)
  }

  @ReactProp(name = "yAxisMaxLabel")
  override fun setYAxisMaxLabel(view: AccountBalanceChartView, yAxisMaxLabel: String?) {
    view.setYAxisMaxLabel(yAxisMaxLabel)
  }

  @ReactProp(name = "yAxisMidLabel")
  override fun setYAxisMidLabel(view: AccountBalanceChartView, yAxisMidLabel: String?) {
    view.setYAxisMidLabel(yAxisMidLabel)
  }
}
