/*
 * Chart measurements that CashflowTimelineChartModel.labelOverlapsSelectedLabel uses to place bar
 * labels and the selected label.
 */
package com.shopify.banking.screens.timeline.cashflowTimelineChart

internal data class CashflowTimelineChartLabelLayout(
    val chartWidth: Float,
    val barStep: Float,
    val rightInset: Float,
    val labelTrailingInset: Float,
    val collisionGap: Float,
)
