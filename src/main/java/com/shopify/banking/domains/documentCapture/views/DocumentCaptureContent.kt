/*
 * Shows the document capture flow as a landscape-sized canvas that is rotated to fit a portrait
 * screen, on top of any caller-supplied content. The canvas size comes from DocumentCaptureLayout,
 * which also produces the control layout shared by every step view. The current step in the view
 * state decides which overlay is shown, and actions are passed through as callbacks.
 */
package com.shopify.banking.domains.documentCapture.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.domains.documentCapture.DocumentCaptureLayout
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureFlowStep

@Composable
internal fun DocumentCaptureContent(
  state: DocumentCaptureViewState,
  actions: DocumentCaptureActions,
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit = {},
) {
  Box(
    modifier = modifier.background(NeobankTheme.colors.surfaceBackdropBase),
    contentAlignment = Alignment.TopStart,
  ) {
    // The caller's content is emitted first, so the capture canvas sits above it in the Box's
    // drawing order.
    content()
    DocumentCaptureLandscapeCanvas(
      state = state,
      actions = actions,
    )
  }
}

@Composable
private fun BoxScope.DocumentCaptureLandscapeCanvas(
  state: DocumentCaptureViewState,
  actions: DocumentCaptureActions,
) {
  // The inset is read outside the rotated canvas and passed on as leadingSafeInset.
  val density = LocalDensity.current
  // Safe-drawing top inset converted from pixels to dp
  val topInsetDp = WindowInsets.safeDrawing.getTop(density).toFloat() / density.density

  BoxWithConstraints(
    modifier = Modifier.fillMaxSize(),
  ) {
    // The available width and height in dp go in, and the resulting pair gives the canvas width
    // (first) and height (second). requiredSize lets this box ignore the incoming constraints, so
    // it can be wider than the portrait screen before rotation.
    val screenSize = DocumentCaptureLayout.landscapeSize(
      width = maxWidth.value,
      height = maxHeight.value,
    )

    // Landscape-sized canvas rotated to fit the portrait screen
    Box(
      modifier = Modifier
        .align(Alignment.Center)
        .requiredSize(
          width = screenSize.first.dp,
          height = screenSize.second.dp,
        )
        .rotate(90f),
    ) {
      // A 90° rotation turns the canvas's leading (left) edge into the screen's top, so the
      // portrait top inset is the one the controls must clear.
      val controlLayout = DocumentCaptureLayout.controlLayout(
        width = screenSize.first,
        height = screenSize.second,
        leadingSafeInset = topInsetDp,
      )

      // The when covers Camera, BackInstructions and Review, and only Review carries its own
      // state.
      when (val flowStep = state.step) {
        DocumentCaptureFlowStep.Camera -> {
          DocumentCaptureCameraOverlay(
            layout = controlLayout,
            state = state,
            actions = actions,
          )
        }

        DocumentCaptureFlowStep.BackInstructions -> {
          DocumentCaptureBackInstructionsView(
            layout = controlLayout,
            copy = state.copy,
            onCancel = actions.onCancel,
          )
        }

        is DocumentCaptureFlowStep.Review -> {
          // The image is emitted before the review controls so they draw over it.
          DocumentCaptureReviewImage(
            review = flowStep.state,
            copy = state.copy,
          )
          DocumentCaptureReviewView(
            layout = controlLayout,
            review = flowStep.state,
            copy = state.copy,
            onCancel = actions.onCancel,
            onRetake = actions.onRetake,
            onUsePhoto = actions.onUsePhoto,
          )
        }
      }
    }
  }
}
