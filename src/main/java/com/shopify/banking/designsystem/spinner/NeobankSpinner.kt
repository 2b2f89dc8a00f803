/*
 * Draws a loading indicator by spinning the Loading icon one full turn every 1200 ms, forever and
 * at constant speed. An infinite transition produces the rotation angle, which is fed into the
 * icon's rotate modifier. Accessibility semantics carry the caller's description and an
 * indeterminate progress range, and they are attached to the wrapping Box.
 */
package com.shopify.banking.designsystem.spinner

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics

import com.shopify.banking.designsystem.icons.NeobankIcon
import com.shopify.banking.designsystem.icons.NeobankIconSize
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import com.shopify.banking.designsystem.tokens.generated.NeobankColorToken

/**
 * Neobank loading indicator: a continuously rotating `Loading` icon, exposed to
 * accessibility services as an indeterminate progress bar.
 */
@Composable
fun NeobankSpinner(
    modifier: Modifier = Modifier,
    size: NeobankIconSize = NeobankIconSize.Medium,
    token: NeobankColorToken = NeobankColorToken.ContentDisabled,
    contentDescription: String = "Loading",
) {
    val transition = rememberInfiniteTransition(label = "NeobankSpinner")
    // Restart with LinearEasing keeps the speed constant. The angle climbs from 0 to 360 over 1200
    // ms, which is 0.3 degrees per ms, so it reaches 180 at 600 ms. It then snaps back to 0, which
    // looks identical, so the spin shows no seam or slowdown.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = FULL_ROTATION_DEGREES,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = ROTATION_DURATION_MS,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "rotation",
    )
    // Rotation is read during composition, so this function recomposes on every animation frame.
    // Remembering the lambda keyed on contentDescription keeps the same instance across those
    // frames, and a new one is built only when the description changes.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(contentDescription) {
        {
            this.contentDescription = contentDescription
            progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
        }
    }
    // The caller's modifier goes on the outer Box, and only the icon gets the rotate modifier.
    // Size or padding passed in by the caller therefore wraps the spinning icon instead of turning
    // with it.
    Box(modifier = modifier.semantics(properties = semantics)) {
        NeobankIcon(
            name = NeobankIconName.Loading,
            size = size,
            tint = token,
            modifier = Modifier.rotate(rotation),
        )
    }
}

/**
 * One full turn takes this many milliseconds, so a smaller value spins faster.
 */
private const val ROTATION_DURATION_MS = 1200
private const val FULL_ROTATION_DEGREES = 360f
