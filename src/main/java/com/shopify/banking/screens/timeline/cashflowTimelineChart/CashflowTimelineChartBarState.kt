/*
 * States a chart bar can take, as chosen by CashflowTimelineChartModel.barState.
 */
package com.shopify.banking.screens.timeline.cashflowTimelineChart

internal enum class CashflowTimelineChartBarState {
    Critical,
    Selected,
    Future,
    Past,
}
