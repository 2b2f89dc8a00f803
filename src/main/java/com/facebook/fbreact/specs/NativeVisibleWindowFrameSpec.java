/*
 * Declares the module registered as VisibleWindowFrameModule, whose single JavaScript-callable
 * method returns its answer through a Promise that the subclass must resolve or reject.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeVisibleWindowFrameSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * The registered name differs from the class name, so JavaScript must ask for
   * VisibleWindowFrameModule.
   */
  public static final String NAME = "VisibleWindowFrameModule";

  public NativeVisibleWindowFrameSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getVisibleWindowFrame(Promise promise);
}
