package com.shopify.banking.robolectric;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stands in for the camera taking a still: a capture request delivers the test's JPEG to every
 * ImageReader it targets (see {@link ShadowJpegImageReader}); Robolectric's session shadow only
 * accepts the request.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowJpegCameraCaptureSession extends ShadowCameraCaptureSessionImpl {
  @Implementation
  @Override
  protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
    for (Surface surface : request.getTargets()) {
      ShadowJpegImageReader.capture(surface);
    }
    return 1;
  }
}
