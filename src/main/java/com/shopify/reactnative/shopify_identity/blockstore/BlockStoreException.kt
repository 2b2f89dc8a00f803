/*
 * Pairs a Block Store failure with its kind, and code mirrors errorType.code.
 */
package com.shopify.reactnative.shopify_identity.blockstore

class BlockStoreException(
  val errorType: BlockStoreErrorType,
  message: String,
  cause: Throwable? = null
) : Exception(message, cause) {
  val code: String
    get() = errorType.code
}
