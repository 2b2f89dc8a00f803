/*
 * Shows a full-screen camera flow for photographing the front and back of a check, and hides the
 * system bars while the screen's view is attached. Localized text, including the endorsement line
 * placed in the back-side help text, goes into a DocumentCaptureCopy for DocumentCapture. A
 * capture of two images ends the screen with a "captured" action and the image maps. Cancelling
 * ends it with only a "cancelled" action.
 */
package com.shopify.banking.screens.checkdepositcapture

import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.domains.documentCapture.DocumentCapture
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCopy
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureImagePayload
import com.shopify.banking.foundation.nativescreen.NativeScreenNavigator
import com.shopify.banking.screens.R

@Composable
fun CheckDepositCaptureScreen(navigator: NativeScreenNavigator) {
  // Runs as a side effect so the bars come back when this screen leaves composition.
  HideSystemBarsWhileAttached()
  val strings =
      DocumentCaptureCopy(
          titleFront = stringResource(R.string.document_capture_title_check_front),
          titleBack = stringResource(R.string.document_capture_title_check_back),
          titleIdDocument = stringResource(R.string.document_capture_title_id_document),
          close = stringResource(R.string.document_capture_close),
          shutter = stringResource(R.string.document_capture_shutter),
          flash = stringResource(R.string.document_capture_flash),
          retake = stringResource(R.string.document_capture_retake),
          usePhoto = stringResource(R.string.document_capture_use_photo),
          flipInstruction = stringResource(R.string.document_capture_flip_instruction),
          imagePreviewFront = stringResource(R.string.document_capture_image_preview_check_front),
          imagePreviewBack = stringResource(R.string.document_capture_image_preview_check_back),
          helpTextFront = stringResource(R.string.document_capture_help_text),
          helpTextBack = stringResource(R.string.document_capture_help_text_check_back, MOBILE_DEPOSIT_ENDORSEMENT),
          cameraPermissionDenied = stringResource(R.string.document_capture_error_camera_permission_denied),
          cameraPermissionUnknown = stringResource(R.string.document_capture_error_camera_permission_unknown),
          noCamera = stringResource(R.string.document_capture_error_no_camera),
          cameraUnavailable = stringResource(R.string.document_capture_error_camera_unavailable),
          cameraNotReady = stringResource(R.string.document_capture_error_camera_not_ready),
          torchUnavailable = stringResource(R.string.document_capture_error_torch_unavailable),
          captureEncodingFailed = stringResource(R.string.document_capture_error_capture_encoding_failed),
      )
  NeobankTheme {
    DocumentCapture(
        onCapture = remember(navigator) {
          { images: List<DocumentCaptureImagePayload> ->
            // Only a complete front/back pair finishes the screen
            if (images.size == 2) {
              // Each payload goes through toMap, giving for example {action=captured,
              // images=[frontMap, backMap]} in the order DocumentCapture delivered them.
              navigator.finish(
                  mapOf(
                      KEY_ACTION to VALUE_CAPTURED,
                      KEY_IMAGES to images.map { it.toMap() },
                  ),
              )
            }
          }
        },
        onCancel = remember(navigator) {
          { navigator.finish(mapOf(KEY_ACTION to VALUE_CANCELLED)) }
        },
        copy = strings,
        modifier = Modifier.fillMaxSize(),
    )
  }
}

@Composable
private fun HideSystemBarsWhileAttached() {
  val view = LocalView.current
  // Keyed on the view, so a new view disposes the old effect, which shows the bars, before this
  // setup runs again.
  DisposableEffect(view) {
    // Held in a captured var so the listener and onDispose see the controller re-read after each
    // attach.
    var controller: WindowInsetsController? = view.windowInsetsController
    // Re-hides the bars whenever the view is attached again and shows them on detach, so a detach
    // and reattach keeps the screen immersive.
    val attachListener = object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        controller = view.windowInsetsController
        controller?.hide(WindowInsets.Type.systemBars())
      }

      override fun onViewDetachedFromWindow(v: View) {
        controller?.show(WindowInsets.Type.systemBars())
      }
    }
    view.addOnAttachStateChangeListener(attachListener)
    // The listener only reacts to later attach changes, so a view that is already attached has to
    // be handled here.
    if (view.isAttachedToWindow) {
      controller = view.windowInsetsController
      controller?.hide(WindowInsets.Type.systemBars())
    }
    // Removing the listener first stops a later detach from calling show again after this screen
    // is gone.
    onDispose {
      view.removeOnAttachStateChangeListener(attachListener)
      controller?.show(WindowInsets.Type.systemBars())
    }
  }
}

/**
 * Passed as the format argument of the back-side help text string.
 */
private const val MOBILE_DEPOSIT_ENDORSEMENT = "For mobile deposit only at Shopify Balance"

/**
 * Keys and values of the map handed to navigator.finish for both the captured and the cancelled
 * result.
 */
private const val KEY_ACTION = "action"
private const val VALUE_CAPTURED = "captured"
private const val VALUE_CANCELLED = "cancelled"
private const val KEY_IMAGES = "images"
