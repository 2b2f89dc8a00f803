/*
 * Draws the close, torch and shutter controls of a document capture overlay, each placed in the
 * parent Box by absolute offsets and sizes taken from a DocumentCaptureControlLayout. Close and
 * torch share one private circular icon button, while the shutter draws its own ring and inner
 * disc, faded by the alpha from documentCaptureShutterState. Every control sends taps and
 * accessibility clicks through documentCaptureClickable, so a disabled control ignores taps but is
 * still announced by its label.
 */
package com.shopify.banking.domains.documentCapture.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.shopify.banking.designsystem.icons.NeobankIcon
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.domains.documentCapture.DocumentCaptureControlLayout

// The shutter is only dimmed when it is disabled and no capture is running.
internal fun documentCaptureShutterState(
    enabled: Boolean,
    captureInFlight: Boolean,
): DocumentCaptureShutterState {
    // Example: enabled false with captureInFlight true gives alpha 1f, yet the shutter still
    // ignores taps because enabled stays false.
    return DocumentCaptureShutterState(
        enabled = enabled,
        alpha = if (enabled || captureInFlight) 1f else 0.4f,
    )
}

@Composable
internal fun BoxScope.DocumentCaptureCloseButton(
    layout: DocumentCaptureControlLayout,
    label: String,
    onClick: () -> Unit,
) {
    // The close button is never shown as active and cannot be disabled; it sizes its icon with the
    // flash icon size, so both buttons keep matching glyphs.
    DocumentCaptureIconButton(
        icon = NeobankIconName.Cross,
        contentDescription = label,
        active = false,
        enabled = true,
        iconSize = layout.flashImageSize,
        onClick = onClick,
        modifier = Modifier
            .offset(x = layout.closeFrame.x.dp, y = layout.closeFrame.y.dp)
            .size(width = layout.closeFrame.width.dp, height = layout.closeFrame.height.dp),
    )
}

@Composable
internal fun BoxScope.DocumentCaptureTorchButton(
    layout: DocumentCaptureControlLayout,
    active: Boolean,
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    DocumentCaptureIconButton(
        icon = NeobankIconName.FlashFilled,
        contentDescription = label,
        active = active,
        enabled = enabled,
        iconSize = layout.flashImageSize,
        onClick = onClick,
        modifier = Modifier
            .offset(x = layout.flashFrame.x.dp, y = layout.flashFrame.y.dp)
            .size(width = layout.flashFrame.width.dp, height = layout.flashFrame.height.dp),
    )
}

@Composable
private fun DocumentCaptureIconButton(
    icon: NeobankIconName,
    contentDescription: String,
    active: Boolean,
    enabled: Boolean,
    iconSize: Float,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = NeobankTheme.colors

    // The caller's offset and size apply first, and clip comes before background so the fill is
    // drawn as a circle.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(if (active) colors.surfaceElevated else colors.surfaceElevatedSubtle)
            .border(width = 1.dp, color = colors.borderSubtle, shape = CircleShape)
            .documentCaptureClickable(enabled, contentDescription, onClick),
        contentAlignment = Alignment.Center,
    ) {
        NeobankIcon(
            name = icon,
            size = iconSize.dp,
            tint = colors.contentInversePrimary,
        )
    }
}

@Composable
internal fun BoxScope.DocumentCaptureShutterButton(
    layout: DocumentCaptureControlLayout,
    state: DocumentCaptureShutterState,
    label: String,
    onClick: () -> Unit,
) {
    val colors = NeobankTheme.colors

    // The outer ring is a border in the inverse content colour, and alpha applies to everything
    // inside it, the inner disc too.
    Box(
        modifier = Modifier
            .offset(x = layout.shutterFrame.x.dp, y = layout.shutterFrame.y.dp)
            .size(width = layout.shutterFrame.width.dp, height = layout.shutterFrame.height.dp)
            .alpha(state.alpha)
            .border(
                width = layout.shutterBorderWidth.dp,
                color = colors.contentInversePrimary,
                shape = CircleShape,
            )
            .documentCaptureClickable(state.enabled, label, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The inner disc is shadowed without clipping so the shadow shows outside it, then padded
        // before its border so a surface-coloured ring sits inset; with controlScale 2 the inset
        // is 6dp and the ring 12dp.
        Box(
            modifier = Modifier
                .size(layout.shutterFillSize.dp)
                .shadow(elevation = 10.dp, shape = CircleShape, clip = false)
                .background(color = colors.contentInversePrimary, shape = CircleShape)
                .padding((layout.controlScale * 3f).dp)
                .border(
                    width = (layout.controlScale * 6f).dp,
                    color = colors.surfaceElevated,
                    shape = CircleShape,
                ),
        )
    }
}

/**
 * Adds tap handling only when enabled, but always adds semantics, so screen readers hear the label
 * in both states.
 */
internal fun Modifier.documentCaptureClickable(
    enabled: Boolean,
    label: String,
    action: () -> Unit,
): Modifier =
    this
        .then(
            if (enabled) {
                // Keying pointerInput on action restarts the detector when a new lambda arrives;
                // without it, taps would call the first lambda seen.
                Modifier.pointerInput(action) {
                    detectTapGestures(
                        onTap = {
                            action()
                        },
                    )
                }
            } else {
                // When disabled, no pointer handler is added, so a tap reaches whatever lies below
                // the control.
                Modifier
            },
        )
        .semantics {
            this.contentDescription = label
            this.role = Role.Button
            if (enabled) {
                // Returning true reports the accessibility click as handled once the action has
                // run.
                onClick(label = label) {
                    action()
                    true
                }
            } else {
                // Marks the node disabled, so accessibility services expose no click action for
                // it.
                disabled()
            }
        }
