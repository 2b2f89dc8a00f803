/*
 * Plain JVM tests of the cashflow timeline and account balance chart models, without views: bar
 * states, selection clamping, label cadence, bar height scaling, label collision geometry, JSON
 * point parsing and pan direction. The helpers build one point per day from March 1 and pass the
 * list reversed, so every index in the assertions assumes that the models order points by date. In
 * the cashflow model the second constructor argument is the selected date and the third is today.
 */
package com.shopify.banking.screens

import com.shopify.banking.screens.timeline.cashflowTimelineChart.CashflowTimelineChartBarState.Critical
import com.shopify.banking.screens.timeline.cashflowTimelineChart.CashflowTimelineChartBarState.Future
import com.shopify.banking.screens.timeline.cashflowTimelineChart.CashflowTimelineChartBarState.Past
import com.shopify.banking.screens.timeline.cashflowTimelineChart.CashflowTimelineChartBarState.Selected
import com.shopify.banking.screens.timeline.cashflowTimelineChart.CashflowTimelineChartLabelLayout
import com.shopify.banking.screens.timeline.cashflowTimelineChart.CashflowTimelineChartLabelWidths
import com.shopify.banking.screens.timeline.cashflowTimelineChart.CashflowTimelineChartModel
import com.shopify.banking.screens.timeline.cashflowTimelineChart.CashflowTimelineChartPoint
import com.shopify.banking.screens.wallet.accountBalanceChart.AccountBalanceChartGestureClassifier
import com.shopify.banking.screens.wallet.accountBalanceChart.AccountBalanceChartModel
import com.shopify.banking.screens.wallet.accountBalanceChart.AccountBalanceChartPanDirection
import com.shopify.banking.screens.wallet.accountBalanceChart.AccountBalanceChartPoint
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChartModelRulesTest {
  private val day1 = LocalDate.parse("2025-03-01")

  /** Days 1..n of March with the given amounts, passed unsorted. */
  private fun cashflow(vararg amounts: Float) =
    amounts.mapIndexed { i, a -> CashflowTimelineChartPoint(day1.plusDays(i.toLong()), a) }.reversed()

  private fun balance(vararg amounts: Double) =
    amounts.mapIndexed { i, a -> AccountBalanceChartPoint(day1.plusDays(i.toLong()), a) }.reversed()

  @Test
  fun cashflowBarStatesFollowCurrentDateSelectionAndNegativeBalance() {
    // The selected date is day 2 (index 1, amount -1) and today is day 3 (index 2), which counts
    // as Past.
    val model = CashflowTimelineChartModel(cashflow(5f, -1f, 5f, 5f, 5f), day1.plusDays(1), day1.plusDays(2))
    // Critical wins over Selected; later than today is Future.
    assertEquals(listOf(Past, Critical, Past, Future, Future), (0..4).map(model::barState))
    // The selected bar, index 1, is negative.
    assertTrue(model.selectedLowBalance)
    // With no negative bar, the selected index 1 is Selected; a null today still selects.
    assertEquals(Selected, CashflowTimelineChartModel(cashflow(5f, 5f, 5f), day1.plusDays(1), null).barState(1))
    // An index past the last point has no state.
    assertNull(model.barState(5))
  }

  @Test
  fun cashflowSelectionOutsideTheDataClampsWithoutSelecting() {
    // Day 10 lies after the three points, so the selection clamps to the last index, 2, without
    // counting as in the data.
    val after = CashflowTimelineChartModel(cashflow(1f, 2f, 3f), day1.plusDays(9), null)
    assertEquals(2, after.selectedIndex)
    assertFalse(after.isSelectionInData)
    assertFalse((0..2).any { after.barState(it) == Selected })
    // A date before the first point clamps to index 0.
    assertEquals(0, CashflowTimelineChartModel(cashflow(1f, 2f, 3f), day1.minusDays(1), null).selectedIndex)
    // No selection selects the first point.
    assertTrue(CashflowTimelineChartModel(cashflow(1f, 2f), null, null).isSelectionInData)
  }

  @Test
  fun cashflowLabelsEveryFifthDayBackFromTodayAwayFromTheSelection() {
    val model = CashflowTimelineChartModel(cashflow(*FloatArray(21) { 1f }), day1.plusDays(20), day1.plusDays(20))
    // Today is the 21st and selected: its own label is within four bars of the selection.
    assertEquals(listOf("1", "6", "11", "16"), (0..20).mapNotNull(model::labelFor))
    // Selection on day 14 (index 13) hides "11" (index 10, 3 bars away) and "16" (index 15, 2 bars
    // away); "21" returns because it is now 7 bars from the selection.
    assertEquals(listOf("1", "6", "21"), (0..20).mapNotNull(CashflowTimelineChartModel(model.points, day1.plusDays(13), day1.plusDays(20))::labelFor))
  }

  @Test
  fun cashflowBarHeightsScaleBySquareRootOfTheWindowPeak() {
    val model = CashflowTimelineChartModel(cashflow(100f, 25f, 0.5f, -3f), null, null)
    // Only positive amounts count; the peak in range of index 0 is the 100.
    assertEquals(100f, model.windowMaxBalance(0))
    // sqrt(25 / 100) = 0.5.
    assertEquals(0.5f, model.barFraction(25f, 100f), 1e-6f)
    // sqrt(0.5 / 100) is about 0.071, but 0.1 is expected, so small positive bars are raised to
    // that height.
    assertEquals(0.1f, model.barFraction(0.5f, 100f), 1e-6f)
    // With a peak of only 0.2, the window maximum is raised to 1.
    assertEquals(1f, CashflowTimelineChartModel(cashflow(-5f, 0.2f), null, null).windowMaxBalance(0))
    // Peaks further than 18 bars away are out of the window.
    val far = CashflowTimelineChartModel(cashflow(500f, *FloatArray(19) { 2f }), null, null)
    // The 500 at index 0 is 19 bars from index 19, so the peak there is 2.
    assertEquals(2f, far.windowMaxBalance(19))
    assertTrue(model.isCollapsedBar(0f))
  }

  @Test
  fun cashflowLabelCollidesWithTheSelectedLabelOnlyWhenTheyOverlap() {
    val model = CashflowTimelineChartModel(cashflow(*FloatArray(10) { 1f }), day1.plusDays(9), null)
    val layout = CashflowTimelineChartLabelLayout(400f, 16f, 32f, 24f, 8f)
    val widths = CashflowTimelineChartLabelWidths(candidate = 20f, selected = 60f)
    // Selected label spans 316..376; bar 7 is centred at 336, bar 3 at 272 (ends 282).
    assertTrue(model.labelOverlapsSelectedLabel(7, 9f, widths, layout))
    // Bar 3's label ends at 282; adding the 9 gap gives 291, still short of 316.
    assertFalse(model.labelOverlapsSelectedLabel(3, 9f, widths, layout))
    // With a chart width of 0, nothing is reported as colliding.
    assertFalse(model.labelOverlapsSelectedLabel(7, 9f, widths, layout.copy(chartWidth = 0f)))
  }

  @Test
  fun pointParsingRejectsTheWholeListOnAnyBadItem() {
    val good = """[{"date":"2025-03-02","amount":2},{"date":"2025-03-01","amount":1.5}]"""
    // The input is newest first, yet the first parsed point is March 1, so parsing sorts by date.
    assertEquals(day1, CashflowTimelineChartPoint.parsePoints(good)!!.first().date)
    assertEquals(1.5, AccountBalanceChartPoint.parsePoints(good)!!.first().amount, 0.0)
    // The bad inputs are an item with an unparseable date, a list with only one point, and a blank
    // string.
    for (bad in listOf("""[{"date":"2025-03-02","amount":2},{"date":"03/01","amount":1}]""", """[{"date":"2025-03-02","amount":2}]""", " ")) {
      assertNull(CashflowTimelineChartPoint.parsePoints(bad))
      assertNull(AccountBalanceChartPoint.parsePoints(bad))
    }
  }

  @Test
  fun balanceSelectionMapsDatesAndTouchPositionsToPoints() {
    val model = AccountBalanceChartModel(balance(1.0, 2.0, 3.0, 4.0, 5.0))
    // A date inside the data gives its own index.
    assertEquals(1, model.defaultSelectedIndex(day1.plusDays(1)))
    // A date before the data falls back to the latest index, 4, just as null does below.
    assertEquals(4, model.defaultSelectedIndex(day1.minusDays(3)))
    assertEquals(4, model.indexForDateOrLatest(null))
    // x = 150 of a 300-wide chart is halfway, and halfway across five points is index 2 (day 3).
    assertEquals(day1.plusDays(2), model.selectionAtX(150f, 300)!!.date)
    // A negative x clamps to the first point.
    assertEquals(0, model.selectionAtX(-40f, 300)!!.index)
    // A zero width has no selection.
    assertNull(model.selectionAtX(10f, 0))
    // 7.4 is past the last index and clamps to 4.
    assertEquals(4, model.selectedIndex(7.4f))
    // A date after the data ends on the last point's date.
    assertEquals(day1.plusDays(4), model.dateForEndScrubbing(day1.plusDays(30)))
  }

  @Test
  fun balanceCadenceLabelsCountFromTheLatestDayAndHideNearTheSelection() {
    val model = AccountBalanceChartModel(balance(*DoubleArray(12) { 1.0 }))
    // Labels fall every fifth day back from the latest (11, 6, 1), plus index 0.
    assertEquals(listOf(0, 1, 6, 11), (0..11).filter { model.cadenceLabelText(it) != null })
    // Index 6 is a label but is hidden, being 4 bars from the selection at 10.
    assertEquals(0f, model.cadenceLabelTarget(6, 10))
    // Index 1 is a label far from the selection, so it shows fully.
    assertEquals(1f, model.cadenceLabelTarget(1, 10))
    // Index 2 is not a cadence index, so its target is 0.
    assertEquals(0f, model.cadenceLabelTarget(2, 10))
    // End labels are pinned inside the edges: the last label spans 280..300, index 10's 252.5..272.5.
    assertTrue(model.cadenceLabelOverlapsSelectedLabel(11, 10, 20f, 20f, 300f, collisionGap = 8f))
    // The gap between 272.5 and 280 is 7.5, so a collision gap of 8 collides and a gap of 4 does
    // not.
    assertFalse(model.cadenceLabelOverlapsSelectedLabel(11, 10, 20f, 20f, 300f, collisionGap = 4f))
  }

  @Test
  fun balanceBarsHaveAFloorAndCollapseAtZero() {
    val model = AccountBalanceChartModel(balance(1.0, -1.0))
    // 1 / 100 = 0.01 is raised to the 0.02 floor; unlike the cashflow chart, heights are linear:
    // 50 / 100 = 0.5.
    assertEquals(0.02f, model.barFraction(1.0, 100.0), 0f)
    assertEquals(0.5f, model.barFraction(50.0, 100.0), 0f)
    // A maximum of 0 also gives the floor.
    assertEquals(0.02f, model.barFraction(50.0, 0.0), 0f)
    assertTrue(model.isCollapsedBar(0.0))
    // Index 1 holds -1; index 5 is outside the data and is never low.
    assertTrue(model.selectedLowBalance(1))
    assertFalse(model.selectedLowBalance(5))
  }

  @Test
  fun panDirectionNeedsSlopAndHorizontalDominance() {
    fun dir(dx: Float, dy: Float, points: Int = 5) =
      AccountBalanceChartGestureClassifier.direction(dx, dy, touchSlop = 8f, pointCount = points, width = 300)
    // dx 30 against dy 15 passes the slop of 8 and is horizontal enough; against dy 25 it counts
    // as vertical.
    assertEquals(AccountBalanceChartPanDirection.Horizontal, dir(30f, 15f))
    assertEquals(AccountBalanceChartPanDirection.Vertical, dir(30f, 25f))
    // Movement within the slop leaves the direction undecided.
    assertEquals(AccountBalanceChartPanDirection.Undecided, dir(5f, 5f))
    // With a single point there is nothing to scrub, so even a clear horizontal move stays
    // undecided.
    assertEquals(AccountBalanceChartPanDirection.Undecided, dir(30f, 0f, points = 1))
  }
}
