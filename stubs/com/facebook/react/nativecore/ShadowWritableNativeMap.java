// Stand-in for React Native's native core on this JVM (see README): writes go into the Java entries.
package com.facebook.react.nativecore;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Each put writes the inherited entries and keeps a replaced key's original position; putInt
 * stores a double, and mergeNativeMap copies the source's entries over equal keys.
 */
@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
  @Implementation
  protected void putBoolean(String key, boolean value) {
    entries.put(key, value);
  }

  @Implementation
  protected void putDouble(String key, double value) {
    entries.put(key, value);
  }

  @Implementation
  protected void putInt(String key, int value) {
    entries.put(key, (double) value);
  }

  @Implementation
  protected void putLong(String key, long value) {
    entries.put(key, value);
  }

  @Implementation
  protected void putNull(String key) {
    entries.put(key, null);
  }

  @Implementation
  protected void putString(String key, String value) {
    entries.put(key, value);
  }

  @Implementation
  protected void putNativeMap(String key, ReadableNativeMap value) {
    entries.put(key, value);
  }

  @Implementation
  protected void putNativeArray(String key, ReadableNativeArray value) {
    entries.put(key, value);
  }

  @Implementation
  protected void mergeNativeMap(ReadableNativeMap source) {
    ShadowReadableNativeMap other = Shadow.extract(source);
    entries.putAll(other.entries);
  }
}
