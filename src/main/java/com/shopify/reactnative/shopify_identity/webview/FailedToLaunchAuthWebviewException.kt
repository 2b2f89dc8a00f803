/*
 * Declares a plain Exception subclass whose only state is its message.
 */
package com.shopify.reactnative.shopify_identity.webview

class FailedToLaunchAuthWebviewException(message: String) : Exception(message)
