/*
 * Hosts a document capture screen whose state and camera handling live in a
 * DocumentCaptureSession, remembered once per lifecycle owner. Effects keep the session current:
 * callbacks after each composition, configuration when type, imageType or copy change, a camera
 * permission request per new session, and a camera sync whenever flowStep or the lifecycle owner
 * changes. Lifecycle events are forwarded while composed, and the session is released on dispose.
 * The session's TextureView preview is placed inside DocumentCaptureContent.
 */
package com.shopify.banking.domains.documentCapture

import android.Manifest
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureContract
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCopy
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureImagePayload
import com.shopify.banking.domains.documentCapture.views.DocumentCaptureContent

/**
 * An in-flight capture takes precedence over readiness, so isCameraReady=false with
 * captureInFlight=true yields Ignore, not Reject.
 */
internal fun documentCaptureCaptureDecision(
  isCameraReady: Boolean,
  captureInFlight: Boolean,
): DocumentCaptureCaptureDecision =
  when {
    captureInFlight -> DocumentCaptureCaptureDecision.Ignore
    !isCameraReady -> DocumentCaptureCaptureDecision.Reject
    else -> DocumentCaptureCaptureDecision.Start
  }

@Composable
fun DocumentCapture(
  onCapture: (List<DocumentCaptureImagePayload>) -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
  type: String = DocumentCaptureContract.CHECK,
  imageType: String = DocumentCaptureContract.CHECK_FRONT,
  copy: DocumentCaptureCopy,
  onError: (DocumentCaptureError) -> Unit = {},
) {
  val context = LocalContext.current
  val view = LocalView.current
  // This can be null, so every later use goes through ?. and the session methods receive a null
  // lifecycle in that case.
  val lifecycleOwner = remember(view) { view.findViewTreeLifecycleOwner() }
  // Keyed on the lifecycle owner, whose change makes the DisposableEffect below release the session;
  // later changes to type, imageType or copy reach it through updateConfiguration instead.
  val session =
    remember(lifecycleOwner) { DocumentCaptureSession(context, type, imageType, copy) }
  val permissionLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
      session.handleCameraPermissionResult(isGranted, lifecycleOwner?.lifecycle)
    }

  // Runs after every successful composition, so the session always calls the latest lambdas rather
  // than those from its first composition.
  SideEffect {
    session.updateCallbacks(onCapture, onCancel, onError)
  }
  LaunchedEffect(type, imageType, copy) {
    session.updateConfiguration(type, imageType, copy)
  }
  // Keyed on session, so the permission check runs again only when a new session is created.
  LaunchedEffect(session) {
    if (session.requiresCameraPermission()) {
      permissionLauncher.launch(Manifest.permission.CAMERA)
    }
  }
  // Reading session.flowStep as a key restarts this effect whenever the step changes.
  LaunchedEffect(session.flowStep, lifecycleOwner) {
    session.synchronizeCamera(lifecycleOwner?.lifecycle)
  }

  DisposableEffect(lifecycleOwner, session) {
    val lifecycle = lifecycleOwner?.lifecycle
    val observer = LifecycleEventObserver { _, event ->
      session.onLifecycleEvent(event)
    }
    lifecycle?.addObserver(observer)
    session.startIfResumed(lifecycle)
    // The observer is removed before release, so no lifecycle event reaches a released session.
    onDispose {
      lifecycle?.removeObserver(observer)
      session.release()
    }
  }

  DocumentCaptureContent(
    state = session.viewState,
    actions = session.actions,
    modifier = modifier,
  ) {
    DocumentCaptureCameraPreview(
      session = session,
      modifier = Modifier.fillMaxSize(),
    )
  }
}

@Composable
private fun DocumentCaptureCameraPreview(
  session: DocumentCaptureSession,
  modifier: Modifier,
) {
  // factory attaches the new TextureView, update attaches it again on recomposition, and onRelease
  // detaches it when the view leaves composition.
  AndroidView(
    factory = { context ->
      TextureView(context).apply {
        session.attachPreview(this)
      }
    },
    modifier = modifier,
    onRelease = session::detachPreview,
    update = session::attachPreview,
  )
}
