/*
 * Declares what the NativeBridge module must provide: JavaScript calls the four abstract
 * @ReactMethod methods to set a host, set or clear a business context and answer token requests.
 * Subclasses fire onTokenRequested through emitOnTokenRequested.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * TurboModule spec for the NativeBridge module.
 */
public abstract class NativeBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeBridge";

  public NativeBridgeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  protected final void emitOnTokenRequested(ReadableMap value) {
    mEventEmitterCallback.invoke("onTokenRequested", value);
  }

  @ReactMethod
  public abstract void setShopApiHost(String host);

  /**
   * All three values arrive in one call, so a subclass receives them together and not one at a
   * time.
   */
  @ReactMethod
  public abstract void setBusinessContext(String customerId, String trackingCrn, String cardHolderAlias);

  @ReactMethod
  public abstract void clearBusinessContext();

  /**
   * Takes an operation id, a status and a token as strings. How they are matched to an earlier
   * onTokenRequested event is left to the subclass.
   */
  @ReactMethod
  public abstract void resolveToken(String operationId, String status, String token);
}
