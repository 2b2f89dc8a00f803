package com.shopify.reactnative.shopify_identity.blockstore

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse
import com.google.android.gms.auth.blockstore.StoreBytesData
import kotlinx.coroutines.tasks.await

/**
 * Wrapper for Google Block Store API that provides a key-value interface.
 */
open class BlockStoreStorageWrapper(private val client: BlockstoreClient) {

  /**
   * Builds the default client from the context. The primary constructor accepts any
   * BlockstoreClient.
   */
  constructor(context: Context) : this(Blockstore.getClient(context))

  companion object {
    private const val TAG = "BlockStoreStorageWrapper"
  }

  /**
   * Retrieves all stored keys from the Block Store.
   *
   * @return A set of all keys stored in Block Store
   * @throws BlockStoreException if the operation fails
   */
  suspend fun getAllKeys(): Set<String> {
    try {
      val request = RetrieveBytesRequest.Builder()
        .setRetrieveAll(true)
        .build()

      // Only the key set is returned and the retrieved values are dropped. It is an empty set when
      // nothing is stored.
      return client.retrieveBytes(request).await().blockstoreDataMap.keys
    } catch (e: Exception) {
      // Any failure, including one from building the request, is rethrown as RETRIEVE_FAILED with
      // the original exception as cause.
      Log.e(TAG, "Failed to retrieve keys from Block Store", e)
      throw BlockStoreException(
        errorType = BlockStoreErrorType.RETRIEVE_FAILED,
        message = "Failed to retrieve keys",
        cause = e
      )
    }
  }

  /**
   * Retrieves a specific entry from the Block Store.
   *
   * @param key The key to look up
   * @return The value for the given key, or null if not found
   * @throws BlockStoreException if the operation fails
   */
  suspend fun get(key: String): String? {
    try {
      val request = RetrieveBytesRequest.Builder()
        .setKeys(listOf(key))
        .build()

      val response = client.retrieveBytes(request).await()
      // An absent key gives null, not an exception.
      val bytes = response.blockstoreDataMap[key]?.bytes

      // Decoded as UTF-8 to match the encoding used in set.
      return bytes?.toString(Charsets.UTF_8)
    } catch (e: Exception) {
      Log.e(TAG, "Failed to retrieve entry from Block Store: $key", e)
      throw BlockStoreException(
        errorType = BlockStoreErrorType.RETRIEVE_FAILED,
        message = "Failed to retrieve entry",
        cause = e
      )
    }
  }

  /**
   * Stores a key-value pair in Block Store.
   *
   * @param key The key to store
   * @param value The value to store
   * @throws BlockStoreException if the operation fails
   */
  suspend fun set(key: String, value: String) {
    try {
      val builder = StoreBytesData.Builder()
        .setKey(key)
        .setBytes(value.toByteArray(Charsets.UTF_8))

      // If the availability check fails, the result falls back to false. The store still goes
      // ahead, only without cloud backup.
      val hasE2EE = try {
        // Check if E2EE is available on this device.
        client.isEndToEndEncryptionAvailable().await()
      } catch (e: Exception) {
        // If we fail to check E2EE availability, assume not available for safety
        Log.w(TAG, "Failed to check E2EE availability, disabling cloud backup", e)
        false
      }

      // This only enables cloud backup when E2EE is available on the device. Otherwise, will only back up during D2D (device to device)
      if (hasE2EE) {
        builder.setShouldBackupToCloud(true)
        Log.d(TAG, "E2EE available, enabling cloud backup for key: $key")
      } else {
        Log.d(TAG, "E2EE not available, only D2D restore for key: $key")
      }

      // The backup flag has to be set on the builder before build(), or it is not applied.
      client.storeBytes(builder.build()).await()
    } catch (e: Exception) {
      Log.e(TAG, "Failed to store entry in Block Store: $key", e)
      throw BlockStoreException(
        errorType = BlockStoreErrorType.SAVE_FAILED,
        message = "Failed to store entry",
        cause = e
      )
    }
  }

  /**
   * Deletes a specific entry from the Block Store.
   *
   * @param key The key to delete
   * @throws BlockStoreException if the operation fails
   */
  suspend fun delete(key: String) {
    try {
      val request = DeleteBytesRequest.Builder()
        .setKeys(listOf(key))
        .build()

      client.deleteBytes(request).await()
    } catch (e: Exception) {
      // Failures are wrapped as DELETE_FAILED with the original exception kept as cause.
      Log.e(TAG, "Failed to delete entry from Block Store: $key", e)
      throw BlockStoreException(
        errorType = BlockStoreErrorType.DELETE_FAILED,
        message = "Failed to delete entry",
        cause = e
      )
    }
  }
}
