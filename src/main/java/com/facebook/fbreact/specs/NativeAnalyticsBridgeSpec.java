/*
 * Defines the base class for the module registered as NativeAnalyticsBridge, which sends two named
 * events to JavaScript by passing an event name and a map payload to the inherited
 * mEventEmitterCallback. Subclasses supply the module and decide when each event fires.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeAnalyticsBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this value, so it is the name JavaScript uses to look up the module.
   */
  public static final String NAME = "NativeAnalyticsBridge";

  public NativeAnalyticsBridgeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  protected final void emitOnDuxInteraction(ReadableMap value) {
    mEventEmitterCallback.invoke("onDuxInteraction", value);
  }
protected final void emitOnViewAccountNumbers(ReadableMap value) {
    mEventEmitterCallback.invoke("onViewAccountNumbers", value);
  }}
