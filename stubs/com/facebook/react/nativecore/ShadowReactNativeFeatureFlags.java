// Stand-in for React Native's native core on this JVM (see README): the feature flags are kept by React
// Native's own Java accessor instead of its C++ flag store, which is Android machine code.
package com.facebook.react.nativecore;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsAccessor;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsLocalAccessor;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import kotlin.jvm.functions.Function0;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactNativeFeatureFlags.class)
public class ShadowReactNativeFeatureFlags {
  @Implementation
  protected static void __staticInitializer__() throws ReflectiveOperationException {
    Constructor<ReactNativeFeatureFlags> constructor = ReactNativeFeatureFlags.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    Function0<ReactNativeFeatureFlagsAccessor> provider = ReactNativeFeatureFlagsLocalAccessor::new;
    setStatic("INSTANCE", constructor.newInstance());
    setStatic("accessorProvider", provider);
    setStatic("accessor", provider.invoke());
  }

  /**
   * Each test is a new app process, started by an application that overrides the flags once: the
   * override starts from flags that this process has not read yet.
   */
  @Implementation
  protected static void override(ReactNativeFeatureFlagsProvider provider) throws ReflectiveOperationException {
    ReactNativeFeatureFlagsAccessor accessor = new ReactNativeFeatureFlagsLocalAccessor();
    accessor.override(provider);
    setStatic("accessor", accessor);
  }

  private static void setStatic(String name, Object value) throws ReflectiveOperationException {
    Field field = ReactNativeFeatureFlags.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
