/*
 * Declares what WalletProvisioningModule must provide: JavaScript calls present with a card id,
 * two maps and a flag, and the subclass reports the outcome through the Promise.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * TurboModule spec for the WalletProvisioningModule.
 */
public abstract class NativeWalletProvisioningSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "WalletProvisioningModule";

  public NativeWalletProvisioningSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void present(String cardId, ReadableMap baseRecord, boolean asyncMode, @Nullable ReadableMap provisioningSettings, Promise promise);
}
