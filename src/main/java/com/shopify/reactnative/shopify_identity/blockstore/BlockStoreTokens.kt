package com.shopify.reactnative.shopify_identity.blockstore

/**
 * Data class representing tokens stored in Block Store
 */
data class BlockStoreTokens(
  val idToken: String?,
  val refreshToken: String?
)
