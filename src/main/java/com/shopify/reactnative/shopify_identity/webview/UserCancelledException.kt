/*
 * Declares an Exception subclass that adds nothing beyond the given message text.
 */
package com.shopify.reactnative.shopify_identity.webview

class UserCancelledException(message: String) : Exception(message)
