/*
 * Thin wrapper that passes bytes and flags straight through to Android's Base64 encode and decode.
 */
package com.shopify.reactnative.shopify_identity.crypto

import android.util.Base64

class Base64Wrapper {
  fun encode(byteArray: ByteArray, flags: Int): ByteArray {
    return Base64.encode(byteArray, flags)
  }

  fun decode(byteArray: ByteArray, flags: Int): ByteArray {
    return Base64.decode(byteArray, flags)
  }
}
