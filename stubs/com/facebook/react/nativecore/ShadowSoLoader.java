// Stand-in for React Native's native core on this JVM (see README): SoLoader loads no native library,
// since React Native's libraries are Android machine code.
package com.facebook.react.nativecore;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  private static boolean initialized;

  @Implementation
  protected static void init(Context context, int flags) {
    initialized = true;
  }

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {
    initialized = true;
  }

  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    initialized = true;
  }

  @Implementation
  protected static boolean isInitialized() {
    return initialized;
  }

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }

  @Implementation
  protected static boolean loadLibrary(String name, int flags) {
    return true;
  }
}
