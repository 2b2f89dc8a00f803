// Stand-in for React Native's native core on this JVM (see README): a C++ callback, such as a
// TurboModule's event emitter (mEventEmitterCallback), keeps the arguments that it is invoked with
// for the JavaScript side to read.
package com.facebook.react.nativecore;

import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReadableArray;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CxxCallbackImpl.class)
public class ShadowCxxCallbackImpl {
  public final List<ReadableArray> invocations = new ArrayList<>();
  /** The JavaScript side's listener, if it answers as the invocations come. */
  public Consumer<ReadableArray> listener;

  @Implementation
  protected void nativeInvoke(NativeArray arguments) {
    invocations.add((ReadableArray) arguments);
    if (listener != null) {
      listener.accept((ReadableArray) arguments);
    }
  }
}
