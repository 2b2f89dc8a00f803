package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages, as React Native's Gradle plugin would generate this class into the app:
 * React Native's main package first, then the project's own library packages that are in the build.
 */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new ReactPackage[] {
      new com.facebook.react.shell.MainReactPackage(),
      new com.shopify.reactnativepolaris.PolarisPackage(),
      new com.shopify.reactnativeshopifywebview.ReactNativeShopifyWebviewPackage(),
      new com.aldavia.AldaViaPackage(),
      new com.shopify.reactnative.shopify_identity.ReactNativeShopifyIdentityPackage(),
      new com.shopify.reactnative.open_telemetry.ReactNativeOpenTelemetryPackage(),
      new com.dramevik.TestifyPackage(),
    }));
  }
}
