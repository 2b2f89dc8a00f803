/*
 * Lays out a header row with optional leading, title and trailing slots, keeping the title
 * centered on the whole row. Each slot is wrapped in a Box and passed to a custom measure policy.
 * The policy measures trailing first, then leading in the width left over, then the title in a
 * band clear of the wider side slot. Every slot is vertically centered in a row at least the
 * default minimum height tall.
 */
package com.shopify.banking.designsystem.screenHeader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.unit.Constraints
import com.shopify.banking.designsystem.theme.NeobankTheme
import kotlin.math.max

@Composable
fun NeobankScreenHeader(
    modifier: Modifier = Modifier,
    leadingContent: (@Composable () -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    val sideContentGap = NeobankTheme.spacing.sp150
    val horizontalMargin = NeobankTheme.spacing.sp400
    val minHeaderHeight = NeobankScreenHeaderDefaults.minHeight

    // The policy object is remembered with the gap as its key, so recompositions with the same gap
    // reuse it.
    val measurePolicy = remember(sideContentGap) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                val gapPx = sideContentGap.roundToPx()
                val heightMinPx = minHeaderHeight.roundToPx()

                // Measure Trailing first to reserve width on the right
                val trailingPlaceable = measurables[2].measure(constraints.copy(minWidth = 0, minHeight = 0))

                // Reserve width on the left for Leading
                val maxLeadingWidth = (constraints.maxWidth - trailingPlaceable.width - gapPx).coerceAtLeast(0)
                // Leading gets only the width that trailing and the gap leave; with maxWidth 360,
                // trailing 48 and gap 12, it may be at most 300 wide.
                val leadingPlaceable = measurables[0].measure(
                    constraints.copy(minWidth = 0, minHeight = 0, maxWidth = maxLeadingWidth)
                )

                // Reserve width on both sides for the centered Title
                val sideWidth = max(leadingPlaceable.width, trailingPlaceable.width) + gapPx
                // Both sides reserve the wider slot plus the gap, so the centered title overlaps
                // neither; leading 80, trailing 48 and gap 12 give sideWidth 92 and a title limit
                // of 360 - 184 = 176.
                val maxTitleWidth = (constraints.maxWidth - (sideWidth * 2)).coerceAtLeast(0)
                // Indices 0, 1 and 2 rely on the content lambda always emitting its three Boxes in
                // leading, title, trailing order.
                val titlePlaceable = measurables[1].measure(
                    constraints.copy(minWidth = 0, minHeight = 0, maxWidth = maxTitleWidth)
                )

                // Layout dimensions
                val layoutHeight = maxOf(leadingPlaceable.height, titlePlaceable.height, trailingPlaceable.height, heightMinPx)
                val layoutWidth = constraints.maxWidth

                return layout(layoutWidth, layoutHeight) {
                    // Place Leading at the start
                    leadingPlaceable.placeRelative(x = 0, y = (layoutHeight - leadingPlaceable.height) / 2)

                    // Place Trailing at the end
                    trailingPlaceable.placeRelative(x = layoutWidth - trailingPlaceable.width, y = (layoutHeight - trailingPlaceable.height) / 2)

                    // Place Title in the absolute center of the row
                    val titleX = (layoutWidth - titlePlaceable.width) / 2
                    // Title x is centered on the full layout width, not on the space between the
                    // side slots.
                    titlePlaceable.placeRelative(x = titleX, y = (layoutHeight - titlePlaceable.height) / 2)
                }
            }
        }
    }

    Layout(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalMargin),
        measurePolicy = measurePolicy,
        content = {
            Box(contentAlignment = Alignment.TopStart) {
                // The Box is emitted even when the slot is null; with no content and zero minimum
                // constraints it measures to zero size, so the indices and placement still hold.
                leadingContent?.invoke()
            }
            Box(contentAlignment = Alignment.TopStart) {
                titleContent?.invoke()
            }
            Box(contentAlignment = Alignment.TopStart) {
                trailingContent?.invoke()
            }
        }
    )
}
