package com.shopify.reactnativeshopifywebview

/**
 * Injected script that sends window.print to the native bridge's print method.
 */
const val PRINT_SCRIPT = """
(function () {
  window.print = function () {
    window._reactNativeWebViewInternalBridge.print();
  };
})();
"""
