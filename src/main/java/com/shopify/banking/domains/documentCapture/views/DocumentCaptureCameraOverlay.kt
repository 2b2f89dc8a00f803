/*
 * Draws the document-capture camera overlay inside a Box: a dimmed mask with an outlined guide
 * rectangle, then a title, a close button, an optional status banner, and the shutter and torch
 * buttons. Every element is placed by absolute offsets and sizes taken from
 * DocumentCaptureControlLayout frames and read as dp, so those frames and the Box must share one
 * coordinate space. Text comes from the view state's copy and callbacks from the actions object,
 * and the overlay keeps no state of its own. Later Box children draw above earlier ones, which is
 * why the guide mask is emitted first, beneath the controls.
 */
package com.shopify.banking.domains.documentCapture.views

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import com.shopify.banking.domains.documentCapture.DocumentCaptureControlLayout

@Composable
internal fun BoxScope.DocumentCaptureCameraOverlay(
    layout: DocumentCaptureControlLayout,
    state: DocumentCaptureViewState,
    actions: DocumentCaptureActions,
) {
    DocumentCaptureGuide(
        layout = layout,
    )
    DocumentCaptureTitle(
        title = state.copy.title(state.imageType),
        layout = layout,
    )
    DocumentCaptureCloseButton(
        layout = layout,
        label = state.copy.close,
        onClick = actions.onCancel,
    )
    // The banner is composed only when there is a message, so clearing statusMessage removes it
    // entirely.
    if (state.statusMessage.isNotEmpty()) {
        DocumentCaptureStatusBanner(
            message = state.statusMessage,
            isCritical = state.isStatusCritical,
            layout = layout,
        )
    }
    // The shutter's visual state is derived from two flags together, camera readiness and whether
    // a capture is already running.
    DocumentCaptureShutterButton(
        layout = layout,
        state = documentCaptureShutterState(state.isCameraReady, state.isCaptureInFlight),
        label = state.copy.shutter,
        onClick = actions.onCapture,
    )
    // The torch stays disabled until the camera is ready, while active mirrors the user's flash
    // selection independently.
    DocumentCaptureTorchButton(
        layout = layout,
        active = state.isFlashSelected,
        enabled = state.isCameraReady,
        label = state.copy.flash,
        onClick = actions.onToggleFlash,
    )
}

@Composable
internal fun BoxScope.DocumentCaptureGuide(
    layout: DocumentCaptureControlLayout,
) {
    val colors: NeobankColors = NeobankTheme.colors
    Canvas(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Frame values are dp and are converted to pixels here; bottom is y plus height, so a
        // frame at y=100 with height 200 ends at 300dp.
        val guideRect = Rect(
            left = layout.guideFrame.x.dp.toPx(),
            top = layout.guideFrame.y.dp.toPx(),
            right = layout.guideFrame.maxX.dp.toPx(),
            bottom = (layout.guideFrame.y + layout.guideFrame.height).dp.toPx(),
        )
        // The backdrop colour is drawn at 60% opacity so the camera feed remains visible behind
        // the mask.
        val maskColor = colors.surfaceBackdropBase.copy(alpha = 0.6f)

        // Dim the four regions around the guide frame, then outline the frame itself.
        drawRect(
            color = maskColor,
            topLeft = Offset.Zero,
            size = Size(width = size.width, height = guideRect.top),
        )
        drawRect(
            color = maskColor,
            topLeft = Offset(x = 0f, y = guideRect.bottom),
            size = Size(width = size.width, height = size.height - guideRect.bottom),
        )
        // The left and right bands span only the guide's height because the top and bottom bands
        // already cover the full width, so no area is dimmed twice; with a 400px canvas and a
        // guide from 40 to 360, each side band is 40px wide.
        drawRect(
            color = maskColor,
            topLeft = Offset(x = 0f, y = guideRect.top),
            size = Size(width = guideRect.left, height = guideRect.height),
        )
        drawRect(
            color = maskColor,
            topLeft = Offset(x = guideRect.right, y = guideRect.top),
            size = Size(width = size.width - guideRect.right, height = guideRect.height),
        )
        // A Stroke is centred on the rectangle edge, so half the border width falls over the mask
        // and half over the guide area.
        drawRect(
            color = colors.contentInversePrimary,
            topLeft = guideRect.topLeft,
            size = guideRect.size,
            style = Stroke(width = layout.guideBorderWidth.dp.toPx()),
        )
    }
}

@Composable
internal fun BoxScope.DocumentCaptureTitle(
    title: String,
    layout: DocumentCaptureControlLayout,
) {
    // The fixed frame size plus a single line with ellipsis keeps a long title from growing past
    // the title frame.
    Text(
        text = title,
        modifier = Modifier
            .offset(x = layout.titleFrame.x.dp, y = layout.titleFrame.y.dp)
            .size(width = layout.titleFrame.width.dp, height = layout.titleFrame.height.dp),
        color = NeobankTheme.colors.contentInversePrimary,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = NeobankTheme.textStyles.body.copy(fontWeight = FontWeight.Medium),
    )
}

@Composable
private fun BoxScope.DocumentCaptureStatusBanner(
    message: String,
    isCritical: Boolean,
    layout: DocumentCaptureControlLayout,
) {
    val colors = NeobankTheme.colors
    // The banner is inset 32dp on each side and placed at the bottom bar's y; a 390dp bar
    // therefore gives a 326dp banner area.
    Box(
        modifier = Modifier
            .offset(
                x = 32.dp,
                y = layout.bottomBarFrame.y.dp,
            )
            .size(
                width = (layout.bottomBarFrame.width - 64f).dp,
                height = layout.bottomBarFrame.height.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Background is applied before padding, so the 16dp padding sits inside the rounded
        // bubble, and widthIn caps the bubble at the banner width; critical messages switch only
        // the text colour.
        Text(
            text = message,
            modifier = Modifier
                .widthIn(max = (layout.bottomBarFrame.width - 64f).dp)
                .background(
                    color = colors.surfaceElevatedSubtle,
                    shape = RoundedCornerShape(NeobankTheme.borderRadii.roundedMd),
                )
                .padding(horizontal = 16.dp, vertical = 16.dp),
            color = if (isCritical) colors.contentCritical else colors.contentInversePrimary,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = NeobankTheme.textStyles.bodySmall.copy(fontWeight = FontWeight.Medium),
        )
    }
}
