/*
 * Draws a bar chart of dated balance points on a canvas and lets the user scrub sideways to pick a
 * day, reporting each newly picked day through onSelectionChange. The host pushes data through the
 * string setters, which parse values, place the marker if unset, retarget label fades and
 * invalidate. onDraw then paints the grid, marker, bars, cadence labels, side y-axis labels and
 * the selected date from that state. Index math and label rules come from an
 * AccountBalanceChartModel rebuilt from the current points on each use, and drag direction comes
 * from AccountBalanceChartGestureClassifier. markerFraction, lastEmittedIndex and the label alpha
 * maps are shared by touch handling, the animators and drawing.
 */
package com.shopify.banking.screens.wallet.accountBalanceChart

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.PathInterpolator
import androidx.compose.ui.graphics.toArgb
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Bar chart view that owns touch/scrub input, drawn labels, animations, and a date-selection callback.
 */
class AccountBalanceChartView(context: Context) : View(context) {

    companion object {
        /**
         * Lengths and font sizes here are multiplied by display density below, so text size
         * ignores the user's font scale; the two durations are milliseconds.
         */
        private object Tuning {
            const val topGap = 12
            const val labelAreaHeight = 22
            const val barWidth = 3f
            const val markerWidth = 5f
            const val labelCollisionGap = 4f
            const val labelFontSize = 12
            const val axisLabelFontSize = 10
            const val axisLabelPadding = 2
            const val gridDashed = 3f
            const val animationShortMs = 200L
            const val animationMediumMs = 400L
        }
    }

    /**
     * Receives the selected day as LocalDate.toString(), only when the selected index changes
     * during or at the end of a scrub; the setters never call it.
     */
    var onSelectionChange: ((String) -> Unit)? = null

    /**
     * Scaled system slop in pixels, passed to the gesture classifier as its movement threshold.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * Both flags are cleared on each down, at most one becomes true per gesture, and that choice
     * holds until up or cancel.
     */
    private var isScrubbing = false
    private var isVerticalGesture = false
    private var currentDate: LocalDate? = null
    private var selectedDate: LocalDate? = null
    /**
     * Index of the last date sent to onSelectionChange; -1 means none yet, so the first scrub step
     * emits. No setter resets it.
     */
    private var lastEmittedIndex = -1
    private var points: List<AccountBalanceChartPoint> = emptyList()
    private var yAxisMax = 0.0
    private var yAxisMaxLabel: String? = null
    private var yAxisMidLabel: String? = null
    /**
     * Marker position as a point index held in a float; -1 means unset so seedMarker can place it.
     * Every assignment in this class stores a whole index or -1.
     */
    private var markerFraction = -1f

    private val density = resources.displayMetrics.density
    private val topGap = Tuning.topGap * density
    private val labelAreaHeight = Tuning.labelAreaHeight * density
    private val barWidth = Tuning.barWidth * density
    private val markerWidth = Tuning.markerWidth * density
    private val labelCollisionGap = Tuning.labelCollisionGap * density
    /**
     * Half the bar width turns the bar ends into semicircles.
     */
    private val cornerRadius = barWidth / 2f

    private val barDefaultColor = NeobankColors.shared.borderStrong.toArgb()
    private val barSelectedColor = NeobankColors.shared.contentHighlight.toArgb()
    private val barCriticalColor = NeobankColors.shared.borderCritical.toArgb()
    private val markerColor = NeobankColors.shared.borderHighlight.toArgb()
    private val markerCriticalColor = NeobankColors.shared.borderCriticalSubtle.toArgb()
    private val gridColor = NeobankColors.shared.borderSubtle.toArgb()
    private val axisLabelColor = NeobankColors.shared.contentDisabled.toArgb()
    /**
     * Pulls the alpha byte out of the packed ARGB colour so fading labels scale the token's own
     * transparency rather than full opacity.
     */
    private val axisLabelBaseAlpha = (axisLabelColor ushr 24) and 0xFF
    private val selectedLabelColor = NeobankColors.shared.contentHighlight.toArgb()
    private val selectedLabelCriticalColor = NeobankColors.shared.contentCritical.toArgb()
    private val surfaceColor = NeobankColors.shared.surfaceBase.toArgb()

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = markerColor
    }
    private val surfacePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = surfaceColor
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
        color = gridColor
        // Dashes and gaps are each 3 units times density long.
        pathEffect = DashPathEffect(floatArrayOf(Tuning.gridDashed * density, Tuning.gridDashed * density), 0f)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = Tuning.labelFontSize * density
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    private val yLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = Tuning.axisLabelFontSize * density
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    /**
     * Alpha currently drawn for each y-axis side, written by that side's animator.
     */
    private var yLabelLeftAlpha = 0f
    private var yLabelRightAlpha = 0f
    /**
     * Last requested end value per side, compared first so repeated calls with the same target do
     * not restart a fade.
     */
    private var yLabelLeftTarget = 0f
    private var yLabelRightTarget = 0f
    private var yLabelLeftAnimator: ValueAnimator? = null
    private var yLabelRightAnimator: ValueAnimator? = null

    /**
     * Per-index fade state for cadence labels: the drawn alpha, the last target and the running
     * animator.
     */
    private val labelAlpha = HashMap<Int, Float>()
    private val labelTarget = HashMap<Int, Float>()
    private val labelAnimators = HashMap<Int, ValueAnimator>()
    /**
     * Cubic bezier easing shared by the cadence-label and y-axis fades.
     */
    private val labelInterpolator = PathInterpolator(0.7f, 0.0f, 0.0f, 1.0f)
    /**
     * Month-abbreviation-plus-day pattern chosen once from the default locale when the view is
     * built.
     */
    private val monthDayFormatter = Locale.getDefault()
        .let { locale -> DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "MMMd"), locale) }

    /**
     * Lets the first syncLabelTargets pass that has data set alphas directly, so labels appear
     * without fading in.
     */
    private var hasInitializedLabels = false

    /**
     * seedMarker only places an unset marker, so a new current date leaves a placed marker alone;
     * currentDate is used later to pick the index a scrub snaps back to.
     */
    fun setCurrentDate(date: String?) {
        currentDate = AccountBalanceChartPoint.parseDate(date)
        seedMarker()
        invalidate()
    }

    /**
     * As with the current date, an already placed marker does not move; only the label targets
     * follow the existing marker.
     */
    fun setSelectedDate(date: String?) {
        selectedDate = AccountBalanceChartPoint.parseDate(date)
        seedMarker()
        syncLabelTargets()
        invalidate()
    }

    /**
     * Null or unparseable JSON yields an empty list, and data equal to the current points returns
     * before any reseed or redraw.
     */
    fun setDataPointsJson(dataPointsJson: String?) {
        val parsed = AccountBalanceChartPoint.parsePoints(dataPointsJson) ?: emptyList()
        if (parsed == points) return
        // A marker placed for another point count is unset, so it is seeded again for this data.
        if (parsed.size != points.size) markerFraction = -1f
        points = parsed
        seedMarker()
        syncLabelTargets()
        invalidate()
    }

    fun setYAxisMax(value: String?) {
        // Null or non-numeric text becomes 0.0.
        yAxisMax = value?.toDoubleOrNull() ?: 0.0
        invalidate()
    }

    fun setYAxisMaxLabel(value: String?) {
        yAxisMaxLabel = value
        invalidate()
    }

    fun setYAxisMidLabel(value: String?) {
        yAxisMidLabel = value
        invalidate()
    }

    /**
     * Places the marker at the model's default index for selectedDate; it does nothing once a
     * marker exists or while there are no points.
     */
    private fun seedMarker() {
        if (markerFraction < 0f && points.isNotEmpty()) {
            markerFraction = chartModel().defaultSelectedIndex(selectedDate).toFloat()
        }
    }

    private fun todayIndex(): Int = chartModel().indexForDateOrLatest(currentDate)

    private fun selectedIndex(): Int = chartModel().selectedIndex(markerFraction)

    /**
     * A new model is built from the current points on each call, so it never holds an older list.
     */
    private fun chartModel(): AccountBalanceChartModel =
        AccountBalanceChartModel(points)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With fewer than two points or before layout the view declines the gesture, so nothing
        // scrubs and the parent receives the events.
        if (points.size < 2 || width == 0) return false

        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> handleTouchDown(event)
            MotionEvent.ACTION_MOVE -> handleTouchMove(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handleTouchEnd()
            else -> super.onTouchEvent(event)
        }
    }

    private fun handleTouchDown(event: MotionEvent): Boolean {
        touchStartX = event.x
        touchStartY = event.y
        isScrubbing = false
        isVerticalGesture = false
        // Lets the parent intercept again until this gesture proves horizontal.
        parent?.requestDisallowInterceptTouchEvent(false)
        return true
    }

    private fun handleTouchMove(event: MotionEvent): Boolean {
        // Once a gesture is marked vertical, every later move returns false and is left to the
        // parent.
        val consumed = if (isVerticalGesture) {
            false
        } else {
            // Direction is classified only until decided; after that each move simply scrubs.
            if (!isScrubbing) {
                val deltaX = event.x - touchStartX
                val deltaY = event.y - touchStartY
                when (AccountBalanceChartGestureClassifier.direction(
                    dx = deltaX,
                    dy = deltaY,
                    touchSlop = touchSlop,
                    pointCount = points.size,
                    width = width
                )) {
                    AccountBalanceChartPanDirection.Horizontal -> {
                        isScrubbing = true
                        parent?.requestDisallowInterceptTouchEvent(true)
                        true
                    }
                    AccountBalanceChartPanDirection.Vertical -> {
                        isVerticalGesture = true
                        parent?.requestDisallowInterceptTouchEvent(false)
                        false
                    }
                    // Still consumed while undecided so later moves keep arriving here.
                    AccountBalanceChartPanDirection.Undecided -> true
                }
            } else {
                true
            }
        }

        // The selection follows the finger on the same move that first decided horizontal, not
        // only on later moves.
        if (consumed && isScrubbing) {
            updateSelection(event.x)
        }

        return consumed
    }

    private fun handleTouchEnd(): Boolean {
        // Hands interception back to the parent whatever the gesture was.
        parent?.requestDisallowInterceptTouchEvent(false)
        if (isScrubbing) {
            isScrubbing = false
            // isScrubbing is cleared before the snap, so the syncYLabels inside it fades both
            // y-axis sides out.
            snapSelectionToToday()
        }
        isVerticalGesture = false
        return true
    }

    private fun updateSelection(x: Float) {
        // Converts x in pixels to a point through the model; a null result leaves the selection
        // unchanged.
        val selection = chartModel().selectionAtX(x, width) ?: return
        markerFraction = selection.index.toFloat()
        syncLabelTargets()
        syncYLabels()
        invalidate()
        // Emits only when the finger enters a new slot, so small moves within one bar send
        // nothing.
        if (selection.index != lastEmittedIndex) {
            lastEmittedIndex = selection.index
            emitSelection(selection.date)
        }
    }

    /**
     * Moves the marker to todayIndex(); the index is recorded even if dateForEndScrubbing returns
     * null, in which case nothing is emitted.
     */
    private fun snapSelectionToToday() {
        val model = chartModel()
        val today = todayIndex()
        markerFraction = today.toFloat()
        syncLabelTargets()
        syncYLabels()
        invalidate()
        if (today != lastEmittedIndex) {
            lastEmittedIndex = today
            model.dateForEndScrubbing(currentDate)?.let(::emitSelection)
        }
    }

    private fun syncYLabels() {
        val hasData = points.isNotEmpty()
        // The left half is an index below size / 2: with 10 points, index 4 counts as left and
        // shows labels on the right, while index 5 shows them on the left.
        val activeLeft = hasData && selectedIndex() < points.size / 2
        // Y-axis labels appear on the side opposite the current selection.
        animateYLabelSide(left = true, target = if (isScrubbing && !activeLeft) 1f else 0f)
        animateYLabelSide(left = false, target = if (isScrubbing && activeLeft) 1f else 0f)
    }

    private fun animateYLabelSide(left: Boolean, target: Float) {
        val current = if (left) yLabelLeftTarget else yLabelRightTarget
        if (current == target) return
        if (left) yLabelLeftTarget = target else yLabelRightTarget = target

        // Starts from the drawn alpha, so a reversal mid-fade continues from where it is; fade-ins
        // take 400 ms and fade-outs 200 ms.
        val animator = ValueAnimator.ofFloat(if (left) yLabelLeftAlpha else yLabelRightAlpha, target).apply {
            duration = if (target >= 1f) Tuning.animationMediumMs else Tuning.animationShortMs
            interpolator = labelInterpolator
            addUpdateListener {
                val v = it.animatedValue as Float
                if (left) yLabelLeftAlpha = v else yLabelRightAlpha = v
                invalidate()
            }
        }
        // Cancels the side's previous fade before starting, so one animator writes each side's
        // alpha.
        if (left) {
            yLabelLeftAnimator?.cancel()
            yLabelLeftAnimator = animator
        } else {
            yLabelRightAnimator?.cancel()
            yLabelRightAnimator = animator
        }
        animator.start()
    }

    private fun emitSelection(date: LocalDate) {
        // The string is the ISO year-month-day form of the date.
        onSelectionChange?.invoke(date.toString())
    }

    /**
     * Stops running fades so their update listeners stop invalidating a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        yLabelLeftAnimator?.cancel()
        yLabelRightAnimator?.cancel()
        labelAnimators.values.forEach { it.cancel() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.isEmpty()) return

        val model = chartModel()
        val viewHeightPx = height.toFloat()
        val viewWidthPx = width.toFloat()
        // Plot height excludes the top gap and the bottom label strip, floored at 1 px. At density
        // 2 and height 200 px: topGap 24, strip 44, plotHeight 132, plotBottom 156.
        val plotHeight = maxOf(viewHeightPx - topGap - labelAreaHeight, 1f)
        val plotBottom = topGap + plotHeight
        val pointCount = points.size
        // Each point owns an equal slot and is drawn at its centre: width 300 with 30 points gives
        // 10 px slots, with index 4 centred at 45.
        val slotWidth = viewWidthPx / pointCount
        val selectedIndex = model.selectedIndex(markerFraction)
        // The marker x comes from markerFraction directly, while the text and colours use the
        // model's selectedIndex.
        val selectedCenterX = (markerFraction + 0.5f) * slotWidth
        val selectedDateText = points[selectedIndex].date.format(monthDayFormatter)
        val selectedLabelWidth = labelPaint.measureText(selectedDateText)
        // Centres the date text vertically in the bottom strip: half the strip plus the text size,
        // minus the descent, below plotBottom.
        val labelBaseline = plotBottom + (labelAreaHeight + labelPaint.textSize) / 2f - labelPaint.descent()

        // Dashed guides at the plot top and at half height, the same heights the y-axis labels
        // use.
        canvas.drawLine(0f, topGap, viewWidthPx, topGap, gridPaint)
        val midY = topGap + plotHeight / 2f
        canvas.drawLine(0f, midY, viewWidthPx, midY, gridPaint)

        val markerLeft = selectedCenterX - markerWidth / 2f
        // The bounds check guards the read; a negative balance at the marker switches it to the
        // critical colour.
        val markerNegative = points.indices.contains(selectedIndex) && points[selectedIndex].amount < 0
        markerPaint.color = if (markerNegative) markerCriticalColor else markerColor
        canvas.drawRoundRect(
            markerLeft,
            topGap,
            markerLeft + markerWidth,
            plotBottom,
            markerWidth / 2f,
            markerWidth / 2f,
            markerPaint
        )

        for ((index, point) in points.withIndex()) {
            val centerX = (index + 0.5f) * slotWidth
            // Collapsed amounts draw a bar as tall as it is wide, a rounded dot; other bars are
            // the model's fraction of yAxisMax times the plot height.
            val barHeight = if (model.isCollapsedBar(point.amount)) barWidth else model.barFraction(point.amount, yAxisMax) * plotHeight
            // A negative amount wins over selection, so a selected negative bar stays critical.
            barPaint.color = when {
                point.amount < 0 -> barCriticalColor
                index == selectedIndex -> barSelectedColor
                else -> barDefaultColor
            }
            val barLeft = centerX - barWidth / 2f
            val barRight = centerX + barWidth / 2f
            canvas.drawRoundRect(
                barLeft,
                plotBottom - barHeight,
                barRight,
                plotBottom,
                cornerRadius,
                cornerRadius,
                barPaint
            )
        }

        for (index in points.indices) {
            val alpha = labelAlpha[index] ?: 0f
            // Nearly invisible labels are skipped before any text is measured.
            if (alpha <= 0.01f) continue
            val text = model.cadenceLabelText(index) ?: continue
            val centerX = (index + 0.5f) * slotWidth
            val labelWidth = labelPaint.measureText(text)
            // Cadence labels that would collide with the selected date label are hidden, since
            // that label is drawn last on top.
            if (model.cadenceLabelOverlapsSelectedLabel(
                    index = index,
                    selectedIndex = selectedIndex,
                    candidateLabelWidth = labelWidth,
                    selectedLabelWidth = selectedLabelWidth,
                    chartWidth = width.toFloat(),
                    collisionGap = labelCollisionGap
                )
            ) {
                continue
            }
            labelPaint.color = axisLabelColor
            // Fading scales the token's own alpha: a base of 153 at fade 0.5 gives 76.5, rounded
            // to 77.
            labelPaint.alpha = (axisLabelBaseAlpha * alpha).roundToInt().coerceIn(0, 255)
            drawEdgeAlignedLabel(canvas, text, index, centerX, labelBaseline)
        }
        labelPaint.alpha = 255

        // Each visible side draws both the max and mid labels at the grid heights; during a
        // crossfade both sides can show at once.
        if (yLabelLeftAlpha > 0.01f) {
            drawYAxisLabel(canvas, yAxisMaxLabel, topGap, onRight = false, yLabelLeftAlpha)
            drawYAxisLabel(canvas, yAxisMidLabel, topGap + plotHeight / 2f, onRight = false, yLabelLeftAlpha)
        }
        if (yLabelRightAlpha > 0.01f) {
            drawYAxisLabel(canvas, yAxisMaxLabel, topGap, onRight = true, yLabelRightAlpha)
            drawYAxisLabel(canvas, yAxisMidLabel, topGap + plotHeight / 2f, onRight = true, yLabelRightAlpha)
        }

        // The model decides whether the selected day counts as low, which switches the selected
        // label to the critical colour.
        val selLow = model.selectedLowBalance(selectedIndex)
        labelPaint.color = if (selLow) selectedLabelCriticalColor else selectedLabelColor
        // Drawn after the cadence and y-axis labels so it sits above them.
        drawEdgeAlignedLabel(canvas, selectedDateText, selectedIndex, selectedCenterX, labelBaseline)
    }

    /**
     * The first and last slots anchor their text to the view edges so it is not clipped, and
     * others centre on their slot; with one point, index 0 matches first and is left-aligned.
     */
    private fun drawEdgeAlignedLabel(
        canvas: Canvas,
        text: String,
        index: Int,
        centerX: Float,
        baseline: Float
    ) {
        when (index) {
            0 -> {
                labelPaint.textAlign = Paint.Align.LEFT
                canvas.drawText(text, 0f, baseline, labelPaint)
            }
            points.size - 1 -> {
                labelPaint.textAlign = Paint.Align.RIGHT
                canvas.drawText(text, width.toFloat(), baseline, labelPaint)
            }
            else -> {
                labelPaint.textAlign = Paint.Align.CENTER
                canvas.drawText(text, centerX, baseline, labelPaint)
            }
        }
    }

    private fun drawYAxisLabel(
        canvas: Canvas,
        text: String?,
        centerY: Float,
        onRight: Boolean,
        alpha: Float
    ) {
        // A null or empty label draws nothing, not even its background box.
        if (text.isNullOrEmpty()) return
        yLabelPaint.textAlign = if (onRight) Paint.Align.RIGHT else Paint.Align.LEFT
        val padding = Tuning.axisLabelPadding * density
        val viewWidthPx = width.toFloat()
        val x = if (onRight) viewWidthPx - padding else padding
        val textWidth = yLabelPaint.measureText(text)
        val fm = yLabelPaint.fontMetrics
        // Ascent is negative, so subtracting half of ascent plus descent puts the middle of the
        // glyph box on centerY.
        val baseline = centerY - (fm.ascent + fm.descent) / 2f
        // The box extends one padding past the text on each side, so it reaches the view edge: x
        // minus padding is 0 on the left, x plus padding is the width on the right.
        val left = if (onRight) x - textWidth - padding else x - padding
        val right = if (onRight) x + padding else x + textWidth + padding

        surfacePaint.alpha = (255f * alpha).roundToInt().coerceIn(0, 255)
        // The surface-coloured box hides the dashed grid line behind the text and fades with the
        // label.
        canvas.drawRect(left, baseline + fm.ascent, right, baseline + fm.descent, surfacePaint)
        yLabelPaint.color = axisLabelColor
        yLabelPaint.alpha = (axisLabelBaseAlpha * alpha).roundToInt().coerceIn(0, 255)
        canvas.drawText(text, x, baseline, yLabelPaint)
        // surfacePaint is shared, so its full alpha is restored after each label.
        surfacePaint.alpha = 255
    }

    private fun syncLabelTargets() {
        // Empty data returns before hasInitializedLabels is set, so the first non-empty data still
        // sets alphas without animation.
        if (points.isEmpty()) return
        val model = chartModel()
        val selectedIndex = selectedIndex()

        for (index in points.indices) {
            val newTarget = model.cadenceLabelTarget(index, selectedIndex)
            // Indices with no text and a zero target never get map entries.
            if (newTarget == 0f && model.cadenceLabelText(index) == null) continue
            // An unchanged target keeps any running animation as it is.
            if (labelTarget[index] == newTarget) continue
            labelTarget[index] = newTarget

            // Before the first full pass, alphas jump straight to their targets.
            if (!hasInitializedLabels) {
                labelAlpha[index] = newTarget
                continue
            }

            val existing = labelAnimators[index]
            existing?.cancel()

            val startAlpha = labelAlpha[index] ?: 0f
            // Fades from the drawn alpha to the new target over 400 ms, replacing any fade already
            // running for this index.
            val animator = ValueAnimator.ofFloat(startAlpha, newTarget).apply {
                duration = Tuning.animationMediumMs
                interpolator = labelInterpolator
                addUpdateListener {
                    labelAlpha[index] = it.animatedValue as Float
                    invalidate()
                }
            }
            animator.start()
            labelAnimators[index] = animator
        }
        hasInitializedLabels = true
    }

}
