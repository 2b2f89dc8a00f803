/*
 * Parse error whose message always begins with the React Native Bridge prefix.
 */
package com.shopify.reactnativeshopifywebview.utils

class LocalParseException(message: String = "Local parsing error occurred!") : Exception("React Native Bridge: $message")
