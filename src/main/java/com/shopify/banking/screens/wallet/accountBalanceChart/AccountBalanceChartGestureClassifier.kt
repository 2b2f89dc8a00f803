package com.shopify.banking.screens.wallet.accountBalanceChart

/**
 * Classifies the intended pan axis from the touch delta, the touch slop and a horizontal
 * dominance ratio.
 */
object AccountBalanceChartGestureClassifier {
  /** Default ratio by which horizontal movement must exceed vertical movement. */
  const val HORIZONTAL_DOMINANCE_RATIO = 1.5f

  fun direction(
    dx: Float,
    dy: Float,
    touchSlop: Float,
    pointCount: Int,
    width: Int,
    dominanceRatio: Float = HORIZONTAL_DOMINANCE_RATIO,
  ): AccountBalanceChartPanDirection {
    // With fewer than two points or no width there is nothing to scrub, so the gesture stays
    // undecided.
    if (pointCount < 2 || width <= 0) return AccountBalanceChartPanDirection.Undecided
    val absDx = kotlin.math.abs(dx)
    val absDy = kotlin.math.abs(dy)
    if (absDx < touchSlop && absDy < touchSlop) return AccountBalanceChartPanDirection.Undecided
    // Horizontal needs dx past the slop and more than the ratio times dy. For example, dx 30 and
    // dy 15 gives 30 > 22.5.
    if (absDx > touchSlop && absDx > dominanceRatio * absDy) {
      return AccountBalanceChartPanDirection.Horizontal
    }
    // Any dy past the slop that horizontal did not claim counts as vertical, including
    // near-diagonal moves.
    if (absDy > touchSlop) {
      return AccountBalanceChartPanDirection.Vertical
    }
    return AccountBalanceChartPanDirection.Undecided
  }
}
