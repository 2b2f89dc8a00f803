package com.shopify.reactnative.shopify_identity.webview

/**
 * Enum representing the different types of browser-based authentication.
 */
enum class BrowserAuthType {
  /**
   * Uses Android Custom Tabs to launch a browser.
   */
  CUSTOM_TAB,
}
