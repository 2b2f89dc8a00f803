/*
 * Widths of a candidate bar label and of the selected label, used in label collision checks.
 */
package com.shopify.banking.screens.timeline.cashflowTimelineChart

internal data class CashflowTimelineChartLabelWidths(
    val candidate: Float,
    val selected: Float,
)
