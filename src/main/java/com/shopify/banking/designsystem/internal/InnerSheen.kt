package com.shopify.banking.designsystem.internal

import android.graphics.BlurMaskFilter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import com.shopify.banking.designsystem.tokens.NeobankShadow

/**
 * Draws an inset edge highlight just inside the [shape] outline using the
 * [NeobankShadow] colour and a blur radius of `sheen.blurRadius / 2`. The effect is a
 * classic even-odd inset shadow: a rect that encloses the outline beyond the view bounds
 * is combined with the outline path under [PathFillType.EvenOdd], producing a ring shape
 * whose edge is blurred — the blur that bleeds inward past the outline is the visible
 * highlight; the rest is clipped away by the outline fill.
 *
 * A sheen whose blurRadius amounts to zero px makes this a no-op.
 */
internal fun Modifier.neobankInnerSheen(
    shape: Shape,
    sheen: NeobankShadow,
): Modifier = drawBehind {
    // Half of the token's blur radius, in px; e.g. 8.dp at density 2 gives 8f.
    val blurPx = (sheen.blurRadius / 2).toPx()
    // BlurMaskFilter needs a radius above zero, so a zero blur draws nothing.
    if (blurPx <= 0f) return@drawBehind

    // Inner path = outline of [shape] at our size.
    val innerPath = Path().apply {
        addOutline(shape.createOutline(size, layoutDirection, this@drawBehind))
    }

    // Ring path: outer rect larger than the view by [blurPx] on all sides, combined with
    // the outline via EvenOdd. The even-odd fill excludes the interior of the outline,
    // so only the ring around the outline boundary gets painted — that's the blurred band
    // visible as the inner highlight.
    val ringPath = Path().apply {
        fillType = PathFillType.EvenOdd
        // Pushing the rect blurPx past each edge keeps its own blurred edge off the view, so only
        // the outline's edge shows.
        addRect(
            Rect(
                left = -blurPx,
                top = -blurPx,
                right = size.width + blurPx,
                bottom = size.height + blurPx,
            ),
        )
        addPath(innerPath)
    }

    val paint = Paint().apply {
        color = sheen.color
        asFrameworkPaint().maskFilter = BlurMaskFilter(blurPx, BlurMaskFilter.Blur.NORMAL)
    }

    // save/restore limits the clip below to this one draw.
    drawContext.canvas.save()
    // Clipping to the outline hides blur that spreads outward; only the inward bleed remains.
    drawContext.canvas.clipPath(innerPath)
    drawContext.canvas.drawPath(ringPath, paint)
    drawContext.canvas.restore()
}
