// Stand-in for React Native's native core on this JVM (see README): fbjni's NativeLoader loads no
// native library, since React Native's libraries are Android machine code.
package com.facebook.react.nativecore;

import com.facebook.soloader.nativeloader.NativeLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeLoader.class)
public class ShadowNativeLoader {
  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }

  @Implementation
  protected static boolean loadLibrary(String name, int flags) {
    return true;
  }
}
