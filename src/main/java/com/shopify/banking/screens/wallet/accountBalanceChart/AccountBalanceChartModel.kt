package com.shopify.banking.screens.wallet.accountBalanceChart

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Position model for the scrubber: date-sorted points, index mapping, label policy, and collapsed bars. */
class AccountBalanceChartModel(points: List<AccountBalanceChartPoint>) {
  /**
   * Every index in this class refers to this date-sorted copy, not to the caller's order.
   */
  val points: List<AccountBalanceChartPoint> = points.sortedBy { it.date }

  fun defaultSelectedIndex(selectedDate: LocalDate?): Int {
    // An empty model returns 0, which is not a valid index into points.
    if (points.isEmpty()) return 0
    // A null selection, or a date with no matching point, falls back to the latest point.
    val target = selectedDate ?: points.last().date
    val match = points.indexOfFirst { it.date == target }
    if (match >= 0) return match
    return points.lastIndex
  }

  /** Rounds the marker position to the nearest point index, clamped to the valid range. */
  fun selectedIndex(markerFraction: Float): Int {
    // The max(..., 0) keeps the upper bound non-negative when points is empty, because coerceIn
    // throws if max < min.
    return markerFraction.roundToInt().coerceIn(0, max(points.size - 1, 0))
  }

  /** Point the marker should be on for a touch x. */
  fun selectionAtX(x: Float, width: Int): AccountBalanceChartSelection? {
    if (points.size < 2 || width <= 0) return null
    val pos = (x / width).coerceIn(0f, 1f)
    // For example, x 150, width 300 and 5 points gives pos 0.5 and index 2.
    val index = (pos * (points.size - 1)).roundToInt()
    return AccountBalanceChartSelection(index, points[index].date)
  }

  fun indexForDateOrLatest(date: LocalDate?): Int {
    if (points.isEmpty()) return 0
    // A null date never matches, so it selects the latest point.
    val match = points.indexOfFirst { it.date == date }
    if (match >= 0) return match
    return points.lastIndex
  }

  fun dateForEndScrubbing(currentDate: LocalDate?): LocalDate? {
    if (points.isEmpty()) return null
    return points[indexForDateOrLatest(currentDate)].date
  }

  fun selectedLowBalance(index: Int): Boolean = points.getOrNull(index)?.let { it.amount < 0 } ?: false

  /** Selection bars use a floor of exactly [MIN_BAR_FRACTION]. */
  fun barFraction(amount: Double, yAxisMax: Double): Float {
    return when {
      // A non-positive axis max would divide by zero or flip the sign. Otherwise amount 1 over max
      // 100 gives 0.01, which is raised to 0.02.
      yAxisMax <= 0 -> MIN_BAR_FRACTION
      else -> (amount / yAxisMax).toFloat().coerceIn(MIN_BAR_FRACTION, 1f)
    }
  }

  /** Labels the first point and every fifth point counted from the end. */
  fun cadenceLabelText(index: Int): String? {
    if (index !in points.indices) return null
    // With 12 points, labels fall on indices 11, 6, 1 and 0, so the latest day is always labelled.
    val fromEnd = points.size - 1 - index
    if (fromEnd % 5 != 0 && index != 0) return null
    return points[index].date.dayOfMonth.toString()
  }

  /**
   * Target opacity of a cadence label: hidden within [LABEL_BUFFER_DAYS] of the selected index,
   * shown otherwise.
   */
  fun cadenceLabelTarget(index: Int, selectedIndex: Int): Float {
    if (cadenceLabelText(index) == null) return 0f
    // The gap must exceed 4, so selecting index 10 hides labels at 6 through 14.
    return if (abs(index - selectedIndex) > LABEL_BUFFER_DAYS) 1f else 0f
  }

  /** Measures centered label footprints and detects date collisions against the selected label. */
  fun cadenceLabelOverlapsSelectedLabel(
    index: Int,
    selectedIndex: Int,
    candidateLabelWidth: Float,
    selectedLabelWidth: Float,
    chartWidth: Float,
    collisionGap: Float = LABEL_COLLISION_GAP,
  ): Boolean {
    if (index !in points.indices || selectedIndex !in points.indices || index == selectedIndex) {
      return false
    }
    if (chartWidth <= 0f) return false

    val candidate = labelBounds(index, candidateLabelWidth, chartWidth)
    val selected = labelBounds(selectedIndex, selectedLabelWidth, chartWidth)
    // Interval overlap test with both intervals widened by the gap.
    return candidate.first < selected.second + collisionGap &&
      selected.first < candidate.second + collisionGap
  }

  private fun labelBounds(index: Int, textWidth: Float, chartWidth: Float): Pair<Float, Float> {
    // For example, width 300 and 10 points gives bars of 30, so index 3 is centred at 105.
    val barWidth = chartWidth / max(points.size, 1)
    val centerX = when {
      // The end labels are pinned inside the chart edges instead of centred on their bar.
      index <= 0 -> textWidth / 2f
      index >= points.lastIndex -> chartWidth - textWidth / 2f
      else -> (index + 0.5f) * barWidth
    }
    return (centerX - textWidth / 2f) to (centerX + textWidth / 2f)
  }

  /** A bar is collapsed when its amount is not positive. */
  fun isCollapsedBar(amount: Double): Boolean = amount <= 0

  companion object {
    /** Minimum bar height as a fraction of the y-axis maximum. */
    const val MIN_BAR_FRACTION: Float = 0.02f
    /** Cadence labels within this many days of the selected day are hidden. */
    const val LABEL_BUFFER_DAYS: Int = 4
    /** px — minimum gap between a cadence label and the selected label. */
    const val LABEL_COLLISION_GAP: Float = 4f
  }
}
