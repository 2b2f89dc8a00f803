package com.shopify.reactnative.shopify_identity.blockstore

import android.util.Log

/**
 * Manages Identity-specific token storage using BlockStore.
 * Uses the key pattern: `{uuid}-idtoken` and `{uuid}-refresh-token`
 */
class IdentityBlockStoreManager(
    private val storage: BlockStoreStorageWrapper
) {
    companion object {
        private const val TAG = "IdentityBlockStoreManager"
        // Key suffixes
        private const val ID_TOKEN_SUFFIX = "-idtoken"
        private const val REFRESH_TOKEN_SUFFIX = "-refresh-token"
        // Payload limits
        private const val MAX_ENTRIES = 16
        /**
         * Size checks compare UTF-8 byte counts against this value, not character counts.
         */
        private const val MAX_ENTRY_SIZE_BYTES = 4096
        /**
         * MAX_ACCOUNTS is 16 / 2 = 8, which assumes every account uses both keys.
         */
        private const val ENTRIES_PER_ACCOUNT = 2 // idtoken + refresh_token
        // Delimiter for embedding timestamp in refresh token value
        // Format: {refreshToken}|{unix_timestamp_ms}
        private const val TOKEN_TIMESTAMP_DELIMITER = "|"
        // Derived account limit (16 entries / 2 entries per account = 8 accounts)
        private const val MAX_ACCOUNTS = MAX_ENTRIES / ENTRIES_PER_ACCOUNT
    }

    /**
     * Retrieves all account UUIDs that have tokens stored.
     *
     * @return List of account UUIDs
     */
    suspend fun getAccountUUIDs(): List<String> {
        val allKeys = storage.getAllKeys()
        // Each account can contain two keys, so the set merges duplicate UUIDs. Keys matching
        // neither suffix are ignored.
        val uuids = allKeys.mapNotNull { key ->
            extractUuidFromKey(key)
        }.toSet()
        return uuids.toList()
    }

    /**
     * Retrieves tokens for a specific account UUID.
     *
     * @param uuid The account UUID
     * @return BlockStoreTokens containing the tokens (one field may be null), or null if neither token is stored
     */
    suspend fun getTokensForId(uuid: String): BlockStoreTokens? {
        val idToken = storage.get(buildIdTokenKey(uuid))
        val refreshTokenWithTimestamp = storage.get(buildRefreshTokenKey(uuid))
        // Strip timestamp suffix from refresh token if present
        val refreshToken = refreshTokenWithTimestamp?.let { parseRefreshToken(it) }

        // Return null if both tokens are missing
        if (idToken == null && refreshToken == null) {
            Log.d(TAG, "No tokens found for UUID: $uuid")
            return null
        }

        return BlockStoreTokens(
            idToken = idToken,
            refreshToken = refreshToken
        )
    }

    /**
     * Saves tokens for a specific account UUID.
     * The refresh token will have a timestamp embedded in its value using the following format:
     * {refreshToken}|{unix_timestamp_ms}
     *
     * @param uuid The account UUID
     * @param idToken The ID token (null leaves the stored value unchanged)
     * @param refreshToken The refresh token (null leaves the stored value unchanged)
     * @throws BlockStoreException if validation fails
     */
    suspend fun saveTokensForId(uuid: String, idToken: String?, refreshToken: String?) {
        // Embed current timestamp in refresh token value
        val refreshTokenWithTimestamp = refreshToken?.let { encodeRefreshTokenWithTimestamp(it) }

        // Validate sizes before any storage changes
        validateTokenSizes(idToken, refreshTokenWithTimestamp)

        // Check storage capacity before saving
        ensureStorageCapacity(uuid)

        // Save tokens
        if (idToken != null) {
            // Sizes are validated and capacity is checked before this point, so an oversized token
            // throws before any account is evicted or any key is written.
            storage.set(buildIdTokenKey(uuid), idToken)
            Log.d(TAG, "Saved ID token for UUID: $uuid")
        }

        if (refreshTokenWithTimestamp != null) {
            // The stored timestamp changes only when a refresh token is saved. Saving only an ID
            // token leaves the account's eviction age unchanged.
            storage.set(buildRefreshTokenKey(uuid), refreshTokenWithTimestamp)
            Log.d(TAG, "Saved refresh token for UUID: $uuid")
        }
    }

    /**
     * Removes all tokens for a specific account UUID.
     *
     * @param uuid The account UUID
     */
    suspend fun removeAccount(uuid: String) {
        storage.delete(buildIdTokenKey(uuid))
        storage.delete(buildRefreshTokenKey(uuid))
        Log.d(TAG, "Removed tokens for UUID: $uuid")
    }

    /**
     * Builds the BlockStore key for the ID token.
     */
    private fun buildIdTokenKey(uuid: String): String = "$uuid$ID_TOKEN_SUFFIX"

    /**
     * Builds the BlockStore key for the refresh token.
     */
    private fun buildRefreshTokenKey(uuid: String): String = "$uuid$REFRESH_TOKEN_SUFFIX"

    /**
     * Extracts the UUID from a BlockStore key.
     */
    private fun extractUuidFromKey(key: String): String? {
        return when {
            // Neither suffix ends with the other, so the order of these checks does not affect the
            // result.
            key.endsWith(ID_TOKEN_SUFFIX) -> key.removeSuffix(ID_TOKEN_SUFFIX)
            key.endsWith(REFRESH_TOKEN_SUFFIX) -> key.removeSuffix(REFRESH_TOKEN_SUFFIX)
            else -> null
        }
    }

    /**
     * Encodes refresh token with current timestamp embedded in the value.
     * Format: {refreshToken}|{unix_timestamp_ms}
     */
    private fun encodeRefreshTokenWithTimestamp(refreshToken: String): String {
        return "$refreshToken$TOKEN_TIMESTAMP_DELIMITER${System.currentTimeMillis()}"
    }

    /**
     * Parses refresh token from the encoded value (strips timestamp suffix).
     */
    private fun parseRefreshToken(encodedValue: String): String {
        // lastIndexOf splits on the final delimiter, so a refresh token that itself contains "|"
        // comes back whole: "a|b|42" yields "a|b". A value with no delimiter is returned
        // unchanged.
        val delimiterIndex = encodedValue.lastIndexOf(TOKEN_TIMESTAMP_DELIMITER)
        return if (delimiterIndex != -1) {
            encodedValue.substring(0, delimiterIndex)
        } else {
            encodedValue
        }
    }

    /**
     * Parses the timestamp from the encoded refresh token value.
     *
     * @return The timestamp as Long, or 0 if not found/invalid
     */
    private fun parseTimestamp(encodedValue: String): Long {
        val delimiterIndex = encodedValue.lastIndexOf(TOKEN_TIMESTAMP_DELIMITER)
        if (delimiterIndex != -1) {
            val timestampStr = encodedValue.substring(delimiterIndex + 1)
            // A missing or non-numeric timestamp becomes 0, which sorts oldest and makes that
            // account the first candidate for eviction.
            return timestampStr.toLongOrNull() ?: 0L
        }
        return 0L
    }

    /**
     * Validates that token payloads do not exceed size limits.
     */
    private fun validateTokenSizes(idToken: String?, refreshTokenWithTimestamp: String?) {
        if (idToken != null) {
            val size = idToken.toByteArray(Charsets.UTF_8).size
            if (size > MAX_ENTRY_SIZE_BYTES) {
                throw BlockStoreException(
                    BlockStoreErrorType.TOKEN_TOO_LARGE,
                    "ID token exceeds maximum size of $MAX_ENTRY_SIZE_BYTES bytes (actual: $size bytes)"
                )
            }
        }
        if (refreshTokenWithTimestamp != null) {
            // The checked size includes the "|" and the millisecond digits. For example, a
            // 4082-byte token plus 1 delimiter byte plus 13 digits equals 4096 and passes, while a
            // 4083-byte token fails.
            val size = refreshTokenWithTimestamp.toByteArray(Charsets.UTF_8).size
            if (size > MAX_ENTRY_SIZE_BYTES) {
                throw BlockStoreException(
                    BlockStoreErrorType.TOKEN_TOO_LARGE,
                    "Refresh token exceeds maximum size of $MAX_ENTRY_SIZE_BYTES bytes (actual: $size bytes)"
                )
            }
        }
    }

    /**
     * Gets all accounts with their refresh token timestamps.
     * Refresh tokens embed timestamps in their value using format: {refreshToken}|{timestamp}
     * Returns a list of (uuid, timestamp) pairs, unsorted.
     */
    private suspend fun getAccountsWithTimestamps(): List<Pair<String, Long>> {
        val allKeys = storage.getAllKeys()
        val accountsWithTimestamps = mutableMapOf<String, Long>()

        // Get all refresh-token keys and parse timestamps from their values
        val refreshTokenKeys = allKeys.filter { it.endsWith(REFRESH_TOKEN_SUFFIX) }

        for (refreshTokenKey in refreshTokenKeys) {
            val uuid = refreshTokenKey.removeSuffix(REFRESH_TOKEN_SUFFIX)
            val encodedValue = storage.get(refreshTokenKey)
            // A key that is listed but has no value also gets timestamp 0.
            val timestamp = encodedValue?.let { parseTimestamp(it) } ?: 0L
            accountsWithTimestamps[uuid] = timestamp
        }

        // Also include accounts that only have ID tokens (without refresh tokens)
        val idTokenKeys = allKeys.filter { it.endsWith(ID_TOKEN_SUFFIX) }
        for (key in idTokenKeys) {
            val uuid = key.removeSuffix(ID_TOKEN_SUFFIX)
            // A refresh-token entry takes precedence here, so the 0 default applies only to
            // accounts that have an ID token alone.
            if (!accountsWithTimestamps.containsKey(uuid)) {
                accountsWithTimestamps[uuid] = 0L // Default timestamp for ID-token-only accounts
            }
        }

        return accountsWithTimestamps.map { (uuid, timestamp) -> uuid to timestamp }
    }

    /**
     * Checks storage capacity before saving new tokens.
     * Automatically evicts the least recently used account when storage limit is reached.
     */
    private suspend fun ensureStorageCapacity(uuid: String) {
        // BlockStoreException propagates and aborts the save. Any other failure is only logged,
        // and the save then proceeds without eviction, so the account limit may be exceeded.
        try {
            val accountsWithTimestamps = getAccountsWithTimestamps()
            val existingAccount = accountsWithTimestamps.find { it.first == uuid }

            // If this is an update to an existing account, we don't need capacity check
            if (existingAccount != null) {
                // An account that already has either key never triggers eviction, because
                // overwriting its entries does not add new keys.
                return
            }

            val currentAccountCount = accountsWithTimestamps.size

            // If at capacity, remove the least recently used account
            if (currentAccountCount >= MAX_ACCOUNTS) {
                // sortedBy is stable, so among accounts with equal timestamps (for example several
                // at 0) the one inserted into the map first is evicted. Refresh-token accounts are
                // inserted before ID-token-only ones.
                val leastRecentlyUsedUuid = accountsWithTimestamps
                    .sortedBy { it.second }
                    .first().first

                Log.i(TAG, "Storage limit reached, removing least recently used account: $leastRecentlyUsedUuid")
                removeAccount(leastRecentlyUsedUuid)
            }
        } catch (e: BlockStoreException) {
            // BlockStore errors are passed on to the caller
            throw e
        } catch (e: Exception) {
            // If we can't check capacity for unexpected reasons, log it but allow the operation
            // to proceed
            Log.w(TAG, "Failed to check storage capacity, proceeding with save", e)
        }
    }
}
