/*
 * Turns balance points into what a cashflow bar chart draws: the selected bar, bar heights, bar
 * states, day labels and label collisions. The constructor sorts the points and resolves the
 * selected index once, and every query reads that fixed state, so a new selection or current date
 * needs a new model. Bar heights come from windowMaxBalance feeding barFraction.
 */
package com.shopify.banking.screens.timeline.cashflowTimelineChart

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

internal class CashflowTimelineChartModel(
    points: List<CashflowTimelineChartPoint>,
    private val selectedDate: LocalDate?,
    private val currentDate: LocalDate?,
) {
    val points: List<CashflowTimelineChartPoint> = points.sortedBy { it.date }

    /**
     * Points dated after this count as Future; without a current date, the selection and then the
     * earliest point stand in.
     */
    private val barReferenceDate: LocalDate? = currentDate ?: selectedDate ?: this.points.firstOrNull()?.date
    /**
     * Anchor for the every-fifth-day labels, falling back to the latest point.
     */
    private val labelReferenceDate: LocalDate? = currentDate ?: this.points.lastOrNull()?.date
    val selectedIndex: Int
    val isSelectionInData: Boolean

    init {
        // A missing selection defaults to the earliest point. An unmatched date on or after the
        // first point selects the last bar, and an earlier one selects bar 0; in both cases
        // isSelectionInData stays false.
        val resolvedSelectedDate: LocalDate? = selectedDate ?: this.points.firstOrNull()?.date
        val index = this.points.indexOfFirst { it.date == resolvedSelectedDate }
        isSelectionInData = index >= 0
        selectedIndex = when {
            index >= 0 -> index
            this.points.isNotEmpty() -> {
                val first = this.points.first().date
                if (resolvedSelectedDate == null || !resolvedSelectedDate.isBefore(first)) {
                    this.points.lastIndex
                } else {
                    0
                }
            }
            else -> 0
        }
    }

    val selectedLowBalance: Boolean
        get() = isSelectionInData && (points.getOrNull(selectedIndex)?.amount ?: 0f) < 0f

    /**
     * Largest amount within WINDOW_RADIUS bars of center, floored at 1 so it can divide; an empty
     * list or a center far outside the data gives 1.
     */
    fun windowMaxBalance(center: Int): Float {
        if (points.isEmpty()) return 1f
        val start = (center - WINDOW_RADIUS).coerceAtLeast(0)
        val endInclusive = (center + WINDOW_RADIUS).coerceAtMost(points.lastIndex)
        if (start > endInclusive) return 1f

        return (start..endInclusive)
            .map { points[it].amount }
            .reduce { acc, amount -> max(acc, amount) }
            .coerceAtLeast(1f)
    }

    fun barFraction(
        amount: Float,
        maxBalance: Float,
    ): Float =
        if (maxBalance <= 0f) {
            MIN_BAR_FRACTION
        } else {
            // Square-root scaling lifts small bars: 25 of 100 gives 0.5, while 0.5 of 100 gives
            // about 0.07 and is raised to 0.1.
            sqrt(amount.coerceAtLeast(0f) / maxBalance).coerceIn(MIN_BAR_FRACTION, 1f)
        }

    fun barState(index: Int): CashflowTimelineChartBarState? {
        val point = points.getOrNull(index) ?: return null
        // Order matters: a negative balance shows Critical even on the selected bar, and a point
        // on the reference date itself is Past.
        return when {
            point.amount < 0f -> CashflowTimelineChartBarState.Critical
            isSelectionInData && index == selectedIndex -> CashflowTimelineChartBarState.Selected
            barReferenceDate != null && point.date.isAfter(barReferenceDate) ->
                CashflowTimelineChartBarState.Future
            else -> CashflowTimelineChartBarState.Past
        }
    }

    fun labelFor(index: Int): String? {
        val point = points.getOrNull(index) ?: return null
        val anchorDate = labelReferenceDate ?: return null
        if (abs(index - selectedIndex) <= LABEL_BUFFER_DAYS) return null

        // Labels every fifth day counted back from the anchor: with the 31st as anchor, the 26th
        // and 21st get labels.
        val daysBetween = ChronoUnit.DAYS.between(point.date, anchorDate)
        return if (daysBetween % 5L == 0L) point.date.dayOfMonth.toString() else null
    }

    fun labelOverlapsSelectedLabel(
        index: Int,
        animatedIndex: Float,
        widths: CashflowTimelineChartLabelWidths,
        layout: CashflowTimelineChartLabelLayout,
    ): Boolean {
        if (!canCompareLabelBounds(index, layout)) return false

        // The bar at animatedIndex sits rightInset in from the right edge, and each index step
        // moves barStep left. For example, width 300, inset 20, step 10, index 5 and animated 8
        // give a center of 250.
        val barCenterX = layout.chartWidth - layout.rightInset + (index - animatedIndex) * layout.barStep
        val labelLeft = barCenterX - widths.candidate / 2f
        val labelRight = barCenterX + widths.candidate / 2f
        val selectedRight = layout.chartWidth - layout.labelTrailingInset
        val selectedLeft = selectedRight - widths.selected
        return labelLeft < selectedRight + layout.collisionGap && selectedLeft < labelRight + layout.collisionGap
    }

    fun isCollapsedBar(amount: Float): Boolean =
        amount <= 0f

    private fun canCompareLabelBounds(
        index: Int,
        layout: CashflowTimelineChartLabelLayout,
    ): Boolean =
        isSelectionInData &&
            !(layout.chartWidth <= 0f) &&
            index != selectedIndex &&
            index in points.indices &&
            selectedIndex in points.indices

    companion object {
        const val WINDOW_RADIUS = 18
        const val MIN_BAR_FRACTION = 0.1f
        const val LABEL_BUFFER_DAYS = 4
        const val LABEL_COLLISION_GAP = 4f
    }
}
