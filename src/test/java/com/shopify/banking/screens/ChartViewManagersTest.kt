/*
 * Creates the two chart views through their view managers with JS-style props, lays them out at
 * 400×200 px, draws them into a recording canvas, and checks bar colours, bar geometry and labels.
 * The balance chart is also driven with touch events, and its onSelectionChange events are read
 * from the JS-side context. The recording canvas keeps only rounded rectangles and text, each with
 * its paint colour, so other drawing goes unrecorded.
 */
package com.shopify.banking.screens

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.graphics.toArgb
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import com.shopify.banking.screens.timeline.cashflowTimelineChart.rn.CashflowTimelineChartManager
import com.shopify.banking.screens.wallet.accountBalanceChart.rn.AccountBalanceChartManager
import com.shopify.testing.JsSideContext
import com.shopify.testing.appViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Records the bars (rounded rects) and labels that a chart draws. */
private class RecordingCanvas : Canvas() {
  val bars = mutableListOf<Pair<RectF, Int>>()
  val texts = mutableListOf<Pair<String, Int>>()

  override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
    // A copy is stored, so any reuse of the same RectF by the drawing code cannot change entries
    // already recorded.
    bars += RectF(rect) to paint.color
  }

  override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) {
    bars += RectF(l, t, r, b) to paint.color
  }

  override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
    texts += text to paint.color
  }
}

@RunWith(RobolectricTestRunner::class)
class ChartViewManagersTest {
  private val js = JsSideContext(RuntimeEnvironment.getApplication())
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val colors = NeobankColors.shared

  init {
    // A ThemedReactContext takes the React instance's queues; here they all run on the main looper.
    val main = MessageQueueThreadSpec.mainThreadSpec()
    // Both queues run on the main looper, as a ThemedReactContext needs React queues.
    js.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main)) { throw it })
  }

  private fun <V : View> mount(manager: SimpleViewManager<V>, tag: Int, vararg props: Any): V {
    val themed = ThemedReactContext(js, activity, null, 1)
    // Here the props are passed at creation time, so the view is configured before it is first
    // measured.
    val view = manager.createView(tag, themed, ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, JSResponderHandler())
    js.views[tag] = view
    // The exact 400×200 size makes the pixel positions in the assertions fixed.
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 400, 200)
    return view
  }

  private fun points(vararg amounts: Int) =
    amounts.withIndex().joinToString(",", "[", "]") { (i, a) -> """{"date":"2025-03-${"%02d".format(i + 1)}","amount":$a}""" }

  @Test
  fun cashflowChartLaysOutPastSelectedCriticalAndFutureBarsWithLabels() {
    val manager = js.appViewManager<CashflowTimelineChartManager>("CashflowTimelineChartView")
    assertEquals("CashflowTimelineChartView", manager.name)
    // Today is March 11 (index 10) and the selection is March 10 (index 9); day 12 is the only
    // future bar.
    val view = mount(
      manager, 10,
      "dataPointsJson", points(10, 10, 10, 10, -5, 10, 10, 10, 10, 20, 10, 40),
      "currentDate", "2025-03-11",
      "selectedDate", "2025-03-10",
    )
    val canvas = RecordingCanvas()
    view.draw(canvas)

    val past = colors.borderStrong.toArgb()
    // The marker comes first, then one bar a day: the 5th is negative, the 10th selected, the 12th after today.
    assertEquals(colors.borderHighlight.toArgb(), canvas.bars.first().second)
    assertEquals(
      List(4) { past } + colors.borderCritical.toArgb() + List(4) { past } + colors.contentHighlight.toArgb() + past + colors.borderSubtle.toArgb(),
      canvas.bars.drop(1).map { it.second },
    )
    // The selected bar sits under the marker, 16px from the right edge; the future bar is the tallest.
    assertEquals(384f, canvas.bars[10].first.centerX(), 0.01f)
    // bars[12] is day 12, whose amount of 40 is the largest.
    assertEquals(canvas.bars.drop(1).maxOf { it.first.height() }, canvas.bars[12].first.height())
    // Day labels every fifth day back from today, away from the selection; the selected date last.
    assertEquals(listOf("1", "Mar 10"), canvas.texts.map { it.first })
    assertEquals(colors.contentHighlight.toArgb(), canvas.texts.last().second)
  }

  @Test
  fun balanceChartDrawsBarsAndHorizontalDragSelectsDaysThenSnapsToToday() {
    val manager = js.appViewManager<AccountBalanceChartManager>("AccountBalanceChartView")
    assertEquals("AccountBalanceChartView", manager.name)
    val view = mount(
      manager, 12,
      "dataPointsJson", points(20, 40, -10, 60, 80),
      "currentDate", "2025-03-05",
      "selectedDate", "2025-03-05",
      "yAxisMax", "100",
    )
    val canvas = RecordingCanvas()
    view.draw(canvas)
    // The first rectangle is the marker, so what remains is one bar per day.
    val bars = canvas.bars.drop(1)
    assertEquals(
      listOf(colors.borderStrong, colors.borderStrong, colors.borderCritical, colors.borderStrong, colors.contentHighlight).map { it.toArgb() },
      bars.map { it.second },
    )
    // Heights follow amount / yAxisMax: 40 is half of 80.
    assertEquals(bars[4].first.height() / 2f, bars[1].first.height(), 0.01f)

    val start = SystemClock.uptimeMillis()
    // Every event shares the down time `start`, so each drag is one gesture.
    fun touch(action: Int, x: Float, y: Float = 100f) =
      view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0))
    // The drag moves left to x 200 (March 3), stays on that day at 190, and ends at x 5 (March 1);
    // releasing returns the selection to today.
    touch(MotionEvent.ACTION_DOWN, 390f)
    touch(MotionEvent.ACTION_MOVE, 200f)
    touch(MotionEvent.ACTION_MOVE, 190f)
    touch(MotionEvent.ACTION_MOVE, 5f)
    touch(MotionEvent.ACTION_UP, 5f)
    // A vertical drag selects nothing.
    touch(MotionEvent.ACTION_DOWN, 200f)
    touch(MotionEvent.ACTION_MOVE, 205f, 180f)
    touch(MotionEvent.ACTION_UP, 205f, 180f)

    val events = js.viewEventsNamed("onSelectionChange")
    // The move to 190 adds nothing because the day did not change, and the vertical drag adds
    // nothing either.
    assertEquals(listOf("2025-03-03", "2025-03-01", "2025-03-05"), events.map { it.data!!.getString("dateKey") })
    // Every event carries the tag the view was mounted with.
    assertEquals(setOf(12), events.map { it.viewTag }.toSet())

    // New data with fewer days: the marker is placed again, over the bar that it selects.
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("dataPointsJson", points(20, 40))))
    val redrawn = RecordingCanvas().also { view.draw(it) }
    // The marker is bars[0]; bars[2] is the second and latest bar.
    assertEquals(redrawn.bars[2].first.centerX(), redrawn.bars[0].first.centerX(), 0.01f)
  }
}
