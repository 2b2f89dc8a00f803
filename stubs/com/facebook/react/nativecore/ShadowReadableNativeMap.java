// Stand-in for React Native's native core on this JVM (see README): a native map's entries live in Java.
package com.facebook.react.nativecore;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Entries live in an insertion-ordered map, so imported keys, values and types line up by
 * position; typeOf throws on any value it cannot classify.
 */
@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {
  protected final Map<String, Object> entries = new LinkedHashMap<>();

  @Implementation
  protected String[] importKeys() {
    return entries.keySet().toArray(new String[0]);
  }

  @Implementation
  protected Object[] importValues() {
    return entries.values().toArray();
  }

  @Implementation
  protected Object[] importTypes() {
    Object[] types = new Object[entries.size()];
    int i = 0;
    for (Object value : entries.values()) {
      types[i++] = typeOf(value);
    }
    return types;
  }

  @Implementation
  public String toString() {
    return entries.toString();
  }

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableNativeMap) return ReadableType.Map;
    if (value instanceof ReadableNativeArray) return ReadableType.Array;
    throw new IllegalArgumentException("Unsupported value " + value.getClass());
  }
}
