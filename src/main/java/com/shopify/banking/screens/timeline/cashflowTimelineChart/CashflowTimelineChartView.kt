/*
 * Draws a bar chart of dated cashflow points with a fixed selection marker near the right edge and
 * date labels underneath. The setters parse date strings and a JSON list of points, then either
 * reset, snap or animate animatedIndex, which is the fractional point index shown under the
 * marker. Each frame builds a fresh CashflowTimelineChartModel from points, selectedDate and
 * currentDate and asks it for bar heights, colors, labels and label collisions. The selected
 * date's label is drawn last, right-aligned, after the other labels.
 */
package com.shopify.banking.screens.timeline.cashflowTimelineChart

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.compose.ui.graphics.toArgb
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

class CashflowTimelineChartView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    /**
     * Distance between neighbouring bar centers. At density 2 this is 16px, and each 6px-wide bar
     * sits centered in its step.
     */
    private val barStep = density * 8f
    private val barWidth = density * 3f
    private val markerWidth = density * 5f
    private val topPadding = density * 4f
    private val labelBottomPadding = density * 6f
    private val labelAreaHeight = density * 26f
    /**
     * Half the bar width gives fully rounded ends, so a collapsed bar whose height equals barWidth
     * is drawn as a circle.
     */
    private val cornerRadius = barWidth / 2f
    private val rightInset = density * 16f
    private val labelTrailingInset = density * 12f
    /**
     * The model's gap is multiplied by density, like the other dimensions, to get pixels.
     */
    private val labelCollisionGap = density * CashflowTimelineChartModel.LABEL_COLLISION_GAP

    private val barFutureColor = NeobankColors.shared.borderSubtle.toArgb()
    private val barPastColor = NeobankColors.shared.borderStrong.toArgb()
    private val barSelectedColor = NeobankColors.shared.contentHighlight.toArgb()
    private val barCriticalColor = NeobankColors.shared.borderCritical.toArgb()
    private val markerHighlightColor = NeobankColors.shared.borderHighlight.toArgb()
    private val markerCriticalColor = NeobankColors.shared.borderCriticalSubtle.toArgb()
    private val labelColor = NeobankColors.shared.contentSecondary.toArgb()
    private val labelSelectedColor = NeobankColors.shared.contentHighlight.toArgb()
    private val labelCriticalColor = NeobankColors.shared.contentCritical.toArgb()

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val labelPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 12f * density
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
    private val barRect = RectF()

    /**
     * The locale is read once at construction, so the "MMMd" pattern does not follow a later
     * locale change.
     */
    private val monthDayFormatter =
        Locale.getDefault().let { locale ->
            DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "MMMd"), locale)
        }

    private var points = emptyList<CashflowTimelineChartPoint>()
    private var currentDate: LocalDate? = null
    private var selectedDate: LocalDate? = null
    /**
     * A negative value means nothing has been positioned yet. onDraw draws nothing, and
     * animateToSelected jumps instead of animating.
     */
    private var animatedIndex = -1f
    private var scrollAnimator: ValueAnimator? = null

    fun setCurrentDate(date: String?) {
        currentDate = CashflowTimelineChartPoint.parseDate(date)
        invalidate()
    }

    fun setDataPointsJson(dataPointsJson: String?) {
        val nextPoints = CashflowTimelineChartPoint.parsePoints(dataPointsJson).orEmpty()
        // If the parsed list equals the current one, the method returns early, so repeated
        // identical input neither restarts the slide nor redraws.
        if (nextPoints == points) return
        // On a first load with no selection the view stays blank until setSelectedDate positions
        // it.
        val shouldSnap = points.isEmpty() && selectedDate == null
        points = nextPoints
        if (shouldSnap) {
            scrollAnimator?.cancel()
            animatedIndex = -1f
            invalidate()
        } else {
            animateToSelected()
        }
    }

    fun setSelectedDate(date: String?) {
        selectedDate = CashflowTimelineChartPoint.parseDate(date)
        animateToSelected()
    }

    private fun animateToSelected() {
        // With no points there is nothing to align, so any running slide is stopped and the view
        // returns to the unpositioned state.
        if (points.isEmpty()) {
            scrollAnimator?.cancel()
            animatedIndex = -1f
            invalidate()
            return
        }
        val model = chartModel()
        val target = model.selectedIndex.toFloat()
        // The first positioning jumps straight to the target, so the chart never slides in from
        // index -1.
        if (animatedIndex < 0f) {
            animatedIndex = target
            invalidate()
            return
        }
        scrollAnimator?.cancel()
        // The slide starts from the current fractional value, so one interrupted mid-way continues
        // smoothly. Cancelling first leaves a single animator writing animatedIndex.
        scrollAnimator =
            ValueAnimator.ofFloat(animatedIndex, target).apply {
                duration = 300L
                interpolator = DecelerateInterpolator(1.5f)
                addUpdateListener {
                    animatedIndex = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the update listener from invalidating a view that is no longer attached.
        scrollAnimator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.isEmpty() || animatedIndex < 0f) return

        // Keeps the bar area at least 1px when the view is shorter than the paddings.
        val chartHeight = (height - topPadding - labelAreaHeight).coerceAtLeast(1f)
        val chartBottom = topPadding + chartHeight
        val labelY = height - labelBottomPadding

        // Bars are offset so the bar at animatedIndex lines up with the selection marker.
        val selectedX = width - rightInset
        // At width 400, density 2 and animatedIndex 5, selectedX is 368 and barStartX is 368 - 80
        // - 8 = 280. Bar 5's center is then 280 + 80 + 8 = 368, right under the marker.
        val barStartX = selectedX - animatedIndex * barStep - barStep / 2f

        val model = chartModel()
        val selectedIndex = model.selectedIndex
        // getOrNull gives a null label when selectedIndex falls outside the list. The label's
        // width is then 0.
        val selectedLabel = points.getOrNull(selectedIndex)?.date?.format(monthDayFormatter)
        val selectedLabelWidth =
            if (selectedLabel == null) 0f else labelPaint.measureText(selectedLabel)

        val labelLayout =
            CashflowTimelineChartLabelLayout(
                chartWidth = width.toFloat(),
                barStep = barStep,
                rightInset = rightInset,
                labelTrailingInset = labelTrailingInset,
                collisionGap = labelCollisionGap,
            )
        // The scale uses the rounded index, so bar heights rescale in one step when a slide passes
        // halfway between two points.
        val valueScale = model.windowMaxBalance(animatedIndex.roundToInt())

        // The marker is painted before the bars, so bars draw over it.
        if (model.isSelectionInData) {
            markerPaint.color = if (model.selectedLowBalance) markerCriticalColor else markerHighlightColor
            barRect.set(
                selectedX - markerWidth / 2f,
                topPadding,
                selectedX + markerWidth / 2f,
                chartBottom,
            )
            canvas.drawRoundRect(barRect, markerWidth / 2f, markerWidth / 2f, markerPaint)
        }

        points.forEachIndexed { index, point ->
            val x = barStartX + index * barStep + barStep / 2f
            // Bars more than one step beyond either edge are skipped, though every point is still
            // visited each frame.
            if (x < -barStep || x > width + barStep) return@forEachIndexed

            val barHeight =
                if (model.isCollapsedBar(point.amount)) {
                    barWidth
                } else {
                    chartHeight * model.barFraction(point.amount, valueScale)
                }
            barPaint.color = barColor(model.barState(index))
            barRect.set(x - barWidth / 2f, chartBottom - barHeight, x + barWidth / 2f, chartBottom)
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, barPaint)

            val label = model.labelFor(index) ?: return@forEachIndexed
            val labelWidth = labelPaint.measureText(label)
            // Labels that the model finds colliding with the selected label are dropped, and the
            // selected label is kept.
            if (
                model.labelOverlapsSelectedLabel(
                    index = index,
                    animatedIndex = animatedIndex,
                    widths = CashflowTimelineChartLabelWidths(candidate = labelWidth, selected = selectedLabelWidth),
                    layout = labelLayout,
                )
            ) {
                return@forEachIndexed
            }
            labelPaint.color = labelColor
            // The shared paint is left RIGHT-aligned by the selected label at the end of each
            // frame, so CENTER must be set again here.
            labelPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(label, x, labelY, labelPaint)
        }

        if (model.isSelectionInData && selectedLabel != null) {
            labelPaint.textAlign = Paint.Align.RIGHT
            labelPaint.color = if (model.selectedLowBalance) labelCriticalColor else labelSelectedColor
            // The selected label stays at a fixed right-edge position whatever animatedIndex is.
            canvas.drawText(selectedLabel, width - labelTrailingInset, labelY, labelPaint)
        }
    }

    /**
     * A new model is built on every call, so it always reflects the latest points and dates.
     */
    private fun chartModel() =
        CashflowTimelineChartModel(
            points = points,
            selectedDate = selectedDate,
            currentDate = currentDate,
        )

    private fun barColor(state: CashflowTimelineChartBarState?): Int =
        when (state) {
            CashflowTimelineChartBarState.Critical -> barCriticalColor
            CashflowTimelineChartBarState.Selected -> barSelectedColor
            CashflowTimelineChartBarState.Future -> barFutureColor
            // A bar with no state is colored like a past bar.
            CashflowTimelineChartBarState.Past, null -> barPastColor
        }
}
