// Stand-in for react-native-keychain's KeychainModule (a fork's member of an npm package that no registry
// serves as a library): holds the cache/cipher downgrade flag that the app sets at start.
package com.oblador.keychain;

public class KeychainModule {
  private static boolean enableShopifyCacheAndCipherDowngrade = true;

  public static void setEnableShopifyCacheAndCipherDowngrade(boolean enabled) {
    enableShopifyCacheAndCipherDowngrade = enabled;
  }
}
