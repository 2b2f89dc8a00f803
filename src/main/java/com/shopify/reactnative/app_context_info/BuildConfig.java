package com.shopify.reactnative.app_context_info;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.shopify.reactnative.app_context_info";
  public static final String BUILD_IDENTIFIER = "3.6.0-release.117257";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_FLAVOUR = "release";
  public static final String CROSS_PLATFORM_ID = "";
}
