package com.shopify.banking.designsystem.internal

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/** The minimum time a press-triggered visual feedback remains on-screen. */
private const val MIN_PRESS_VISIBLE_MILLIS = 150L

/**
 * Returns `true` whenever the caller is "pressed" — either because the user is
 * actively touching it, or because the press was released / cancelled less than
 * [MIN_PRESS_VISIBLE_MILLIS] ms after it began; the release is then delayed until
 * that time has passed, so the press visual stays observable.
 *
 * Detection uses [PressInteraction.Press] / [PressInteraction.Release] /
 * [PressInteraction.Cancel] emitted on the supplied [InteractionSource]. The caller
 * still owns the `clickable` and any other interaction-level state — this helper
 * only observes.
 */
@Composable
internal fun rememberMinVisiblePress(interactionSource: InteractionSource): Boolean {
    val pressed = remember { mutableStateOf(false) }

    // Keyed on the source, so a new source restarts collection.
    LaunchedEffect(interactionSource) {
        var pressedAtNanos = 0L
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> {
                    // nanoTime is monotonic, so wall-clock changes don't skew the elapsed time.
                    pressedAtNanos = System.nanoTime()
                    pressed.value = true
                }
                is PressInteraction.Release, is PressInteraction.Cancel -> {
                    // E.g. a release 40 ms after the press leaves 110 ms to wait; a release after
                    // 150 ms or more waits nothing.
                    val elapsedMs = (System.nanoTime() - pressedAtNanos) / 1_000_000
                    val remaining = MIN_PRESS_VISIBLE_MILLIS - elapsedMs
                    // delay suspends inside collect, so no later interaction is handled until the
                    // wait ends and pressed is cleared.
                    if (remaining > 0) delay(remaining)
                    pressed.value = false
                }
                else -> Unit
            }
        }
    }

    return pressed.value
}
