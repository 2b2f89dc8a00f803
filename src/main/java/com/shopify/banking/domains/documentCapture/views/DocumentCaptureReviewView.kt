/*
 * Renders the review step of document capture. It shows the guide, close button and title over a
 * row of retake and use-photo buttons, placed by the layout's frames and scale factors, and
 * separately fills its box with the captured photo. Both public composables extend BoxScope, so
 * each must be called inside a Box, and both read the same review state and copy. The image
 * composable decodes the file at review.image.image once per path and recycles that bitmap when it
 * is replaced or leaves composition. The secondary button is a hand-built pill that borrows the
 * Regular NeobankButton size config for its height, padding and text style.
 */
package com.shopify.banking.domains.documentCapture.views

import android.graphics.ImageDecoder
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.shopify.banking.designsystem.button.NeobankButtonDefaults
import com.shopify.banking.designsystem.button.NeobankButtonEmphasis
import com.shopify.banking.designsystem.button.NeobankButton
import com.shopify.banking.designsystem.button.NeobankButtonSize
import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.domains.documentCapture.DocumentCaptureControlLayout
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCheckFace
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCopy
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureReviewState
import java.io.File

@Composable
internal fun BoxScope.DocumentCaptureReviewView(
    layout: DocumentCaptureControlLayout,
    review: DocumentCaptureReviewState,
    copy: DocumentCaptureCopy,
    onCancel: () -> Unit,
    onRetake: () -> Unit,
    onUsePhoto: () -> Unit,
) {
    DocumentCaptureGuide(layout = layout)
    DocumentCaptureCloseButton(layout = layout, label = copy.close, onClick = onCancel)
    DocumentCaptureTitle(title = copy.title(imageType = review.face.imageType), layout = layout)

    // The row starts at the guide frame's left edge and sits 18 scaled units below the bottom
    // bar's top. For example, bottomBarFrame.y 600 and yScale 1.5 give y = 600 + 27 = 627 dp. Its
    // height is 44 times controlScale.
    Row(
        modifier = Modifier
            .offset(
                x = layout.guideFrame.x.dp,
                y = (layout.bottomBarFrame.y + 18f * layout.yScale).dp,
            )
            .size(
                width = layout.guideFrame.width.dp,
                height = (44f * layout.controlScale).dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons take weight 1f, so they split the guide width equally. The use-photo
        // button's 8-unit start padding makes the gap between them, and that gap comes out of its
        // own half.
        DocumentCaptureSecondaryButton(
            text = copy.retake,
            onClick = onRetake,
            modifier = Modifier.weight(1f),
        )
        NeobankButton(
            label = copy.usePhoto,
            onClick = onUsePhoto,
            emphasis = NeobankButtonEmphasis.High,
            modifier = Modifier
                .weight(1f)
                .padding(start = (8f * layout.controlScale).dp),
        )
    }
}

@Composable
internal fun BoxScope.DocumentCaptureReviewImage(
    review: DocumentCaptureReviewState,
    copy: DocumentCaptureCopy,
) {
    // Keying on the file path lets recomposition reuse the decoded bitmap. A missing or
    // undecodable file gives null instead of throwing, and then nothing is drawn.
    val bitmap = remember(review.image.image) {
        runCatching {
            // The allocator is forced to software, not left for the decoder to choose.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(File(review.image.image))) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }.getOrNull()
    }

    // Keyed on the bitmap, so a bitmap decoded for an earlier path is recycled once it is
    // replaced, and the current one is recycled when this leaves composition. The safe call skips
    // a failed decode.
    DisposableEffect(bitmap) {
        onDispose {
            bitmap?.recycle()
        }
    }

    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = if (review.face == DocumentCaptureCheckFace.Front) {
                copy.imagePreviewFront
            } else {
                copy.imagePreviewBack
            },
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun DocumentCaptureSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val neobankColors = NeobankTheme.colors
    val sizeConfig = NeobankButtonDefaults.sizeConfig(NeobankButtonSize.Regular)

    // RoundedCornerShape(50) means 50 percent corners, giving a pill. The label and button role
    // sit on the clickable Box, and the text clears its own semantics, so a screen reader
    // announces the label once as a button.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(neobankColors.surfaceElevatedSubtle)
            .defaultMinSize(minHeight = sizeConfig.minHeight)
            .semantics { contentDescription = text }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = text,
            modifier = Modifier
                .clearAndSetSemantics {}
                .padding(
                    horizontal = sizeConfig.horizontalPadding,
                    vertical = sizeConfig.verticalPadding,
                ),
            style = sizeConfig.textStyle.get(NeobankTheme.textStyles).copy(
                color = neobankColors.contentInversePrimary,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None,
                ),
            ),
            maxLines = 1,
        )
    }
}
