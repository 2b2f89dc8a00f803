package com.shopify.banking.robolectric;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Stands in for the native part of android.graphics.ImageDecoder that decodes a file by its
 * descriptor (API 34+), which Robolectric's legacy ImageDecoder shadow lacks: the file is read
 * through that shadow's stream decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
  @Implementation(minSdk = 34)
  protected static ImageDecoder nCreate(
      FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source)
      throws IOException {
    return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
  }
}
