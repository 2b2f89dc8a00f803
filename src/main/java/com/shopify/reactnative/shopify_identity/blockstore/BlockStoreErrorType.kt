/*
 * Lists the kinds of Block Store failure, each carrying the stable string code exposed through
 * BlockStoreException.code.
 */
package com.shopify.reactnative.shopify_identity.blockstore

enum class BlockStoreErrorType(val code: String) {
  RETRIEVE_FAILED("BLOCK_STORE_RETRIEVE_FAILED"),
  SAVE_FAILED("BLOCK_STORE_SAVE_FAILED"),
  DELETE_FAILED("BLOCK_STORE_DELETE_FAILED"),
  TOKEN_TOO_LARGE("BLOCK_STORE_TOKEN_TOO_LARGE")
}
