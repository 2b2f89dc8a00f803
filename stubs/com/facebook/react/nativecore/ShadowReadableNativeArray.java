// Stand-in for React Native's native core on this JVM (see README): a native array's items live in Java.
package com.facebook.react.nativecore;

import com.facebook.react.bridge.ReadableNativeArray;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Items live in a Java list that the import methods copy out, with a type derived for each item.
 */
@Implements(ReadableNativeArray.class)
public class ShadowReadableNativeArray {
  protected final List<Object> items = new ArrayList<>();

  @Implementation
  protected Object[] importArray() {
    return items.toArray();
  }

  @Implementation
  protected Object[] importTypeArray() {
    Object[] types = new Object[items.size()];
    for (int i = 0; i < types.length; i++) {
      types[i] = ShadowReadableNativeMap.typeOf(items.get(i));
    }
    return types;
  }

  @Implementation
  protected boolean nativeEquals(ReadableNativeArray other) {
    return other != null && items.equals(((ShadowReadableNativeArray) org.robolectric.shadow.api.Shadow.extract(other)).items);
  }

  @Implementation
  public String toString() {
    return items.toString();
  }
}
