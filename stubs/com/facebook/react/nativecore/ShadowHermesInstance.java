// Stand-in for React Native's native core on this JVM (see README): the Hermes runtime factory gets a
// Java-only hybrid handle, since Hermes is Android machine code.
package com.facebook.react.nativecore;

import com.facebook.jni.HybridData;
import com.facebook.react.runtime.hermes.HermesInstance;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HermesInstance.class)
public class ShadowHermesInstance {
  @Implementation
  protected static HybridData initHybrid(boolean allocInOldGenBeforeTTI) {
    return new HybridData();
  }
}
