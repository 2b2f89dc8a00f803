package com.shopify.banking.robolectric;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stands in for the camera sensor's JPEG output into an ImageReader, which Robolectric's
 * ImageReader shadow cannot carry: a still capture that targets the reader's surface
 * ({@link ShadowJpegCameraCaptureSession}) hands it {@link #jpeg}, the bytes of a JPEG that the
 * test made, as one image with one plane.
 */
@Implements(ImageReader.class)
public class ShadowJpegImageReader extends ShadowImageReader {
  /** The JPEG the camera "takes". */
  public static volatile byte[] jpeg;

  private static final Map<Surface, ImageReader> readers = new ConcurrentHashMap<>();

  @RealObject private ImageReader reader;
  private ImageReader.OnImageAvailableListener listener;
  private Handler handler;
  private byte[] pending;

  @Implementation
  @Override
  protected Surface nativeGetSurface() {
    Surface surface = super.nativeGetSurface();
    readers.put(surface, reader);
    return surface;
  }

  @Implementation
  protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
    this.listener = listener;
    this.handler = handler;
  }

  @Implementation
  protected Image acquireLatestImage() {
    byte[] bytes = pending;
    pending = null;
    return bytes == null ? null : new JpegImage(bytes, reader.getWidth(), reader.getHeight());
  }

  /** Delivers {@link #jpeg} to the reader behind surface, if it is one. */
  static void capture(Surface surface) {
    ImageReader target = readers.get(surface);
    if (target == null) return;
    ShadowJpegImageReader shadow = org.robolectric.shadow.api.Shadow.extract(target);
    shadow.pending = jpeg;
    if (shadow.listener != null) shadow.handler.post(() -> shadow.listener.onImageAvailable(target));
  }

  private static final class JpegImage extends Image {
    private final ByteBuffer buffer;
    private final int width;
    private final int height;

    JpegImage(byte[] bytes, int width, int height) {
      this.buffer = ByteBuffer.wrap(bytes);
      this.width = width;
      this.height = height;
    }

    @Override public int getFormat() { return ImageFormat.JPEG; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public void close() {}

    @Override
    public Plane[] getPlanes() {
      return new Plane[] {
        new Plane() {
          @Override public int getRowStride() { return 0; }
          @Override public int getPixelStride() { return 0; }
          @Override public ByteBuffer getBuffer() { return buffer; }
        }
      };
    }
  }
}
