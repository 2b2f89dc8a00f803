// Stand-in for React Native's native core on this JVM (see README): pushes go into the Java items.
package com.facebook.react.nativecore;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each push appends to the inherited items; pushInt stores a double, so pushInt(1) and
 * pushDouble(1) compare equal.
 */
@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {
  @Implementation
  protected void pushNull() {
    items.add(null);
  }

  @Implementation
  protected void pushBoolean(boolean value) {
    items.add(value);
  }

  @Implementation
  protected void pushDouble(double value) {
    items.add(value);
  }

  @Implementation
  protected void pushInt(int value) {
    items.add((double) value);
  }

  @Implementation
  protected void pushLong(long value) {
    items.add(value);
  }

  @Implementation
  protected void pushString(String value) {
    items.add(value);
  }

  @Implementation
  protected void pushNativeArray(ReadableNativeArray value) {
    items.add(value);
  }

  @Implementation
  protected void pushNativeMap(ReadableNativeMap value) {
    items.add(value);
  }
}
