/*
 * Draws the back-side flip prompt as a layer of BoxScope children over the capture screen: a
 * dimmed backdrop, a close button wired to onCancel, and a refresh icon with a one-line
 * instruction centred in the guide frame. Torch and shutter buttons then appear with no-op
 * handlers. Position comes from layout.guideFrame, and icon size and spacing scale with
 * layout.controlScale. Children are declared in drawing order, so later ones paint over earlier
 * ones.
 */
package com.shopify.banking.domains.documentCapture.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.shopify.banking.designsystem.icons.NeobankIcon
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.domains.documentCapture.DocumentCaptureControlLayout
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCopy

@Composable
internal fun BoxScope.DocumentCaptureBackInstructionsView(
    layout: DocumentCaptureControlLayout,
    copy: DocumentCaptureCopy,
    onCancel: () -> Unit,
) {
    // Read once so every child below uses the same theme palette.
    val colors = NeobankTheme.colors

    // Fills the whole parent with the backdrop colour at 72% opacity; it is declared first so the
    // controls below are drawn on top of it.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.surfaceBackdropBase.copy(alpha = 0.72f)),
    )

    DocumentCaptureCloseButton(
        layout = layout,
        label = copy.close,
        onClick = onCancel,
    )

    // The guideFrame numbers are turned into dp for offset and size, so this box covers the guide
    // frame exactly and centres its content within it.
    Box(
        modifier =
            Modifier
                .offset(
                    x = layout.guideFrame.x.dp,
                    y = layout.guideFrame.y.dp,
                ).size(
                    width = layout.guideFrame.width.dp,
                    height = layout.guideFrame.height.dp,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Decorative icon with no content description; at controlScale 1.5 its size is 32 ×
            // 1.5 = 48dp.
            NeobankIcon(
                name = NeobankIconName.Refresh,
                contentDescription = null,
                size = (32f * layout.controlScale).dp,
                tint = colors.contentInversePrimary,
            )
            // Limited to one line with an ellipsis, so longer copy is cut off rather than
            // wrapping.
            Text(
                text = copy.flipInstruction,
                modifier = Modifier.padding(top = (8f * layout.controlScale).dp),
                style = NeobankTheme.textStyles.titleMedium.copy(fontWeight = FontWeight.Medium),
                color = colors.contentInversePrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    // Torch and shutter are shown inactive while the flip instructions are displayed
    DocumentCaptureTorchButton(
        layout = layout,
        active = false,
        enabled = false,
        label = copy.flash,
        onClick = {},
    )
    // The shutter state is built as disabled with no capture in progress, and its click does
    // nothing.
    DocumentCaptureShutterButton(
        layout = layout,
        state = documentCaptureShutterState(enabled = false, captureInFlight = false),
        label = copy.shutter,
        onClick = {},
    )
}
