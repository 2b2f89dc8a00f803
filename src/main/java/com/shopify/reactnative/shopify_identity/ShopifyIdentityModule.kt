/*
 * Bridges identity operations from JavaScript to native code: it follows webview redirects and
 * syncs their cookies, clears webview cookies, manages and signs with keystore RSA keys, opens a
 * login flow, and stores strings and tokens in two persistent stores. Most bridge methods start a
 * coroutine and settle the promise from inside it, turning exceptions into rejections with the
 * string codes in the companion object. One cookie syncer is shared by the redirector, the cookie
 * clearing methods and the duplicate cookie migration that initialize starts, so all of them act
 * on the same cookie store. The HTTP client, redirector, preferences and block store manager are
 * built lazily, on first use.
 */
package com.shopify.reactnative.shopify_identity

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.CookieManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.shopify.reactnative.shopify_identity.blockstore.BlockStoreStorageWrapper
import com.shopify.reactnative.shopify_identity.blockstore.IdentityBlockStoreManager
import com.shopify.reactnative.shopify_identity.crypto.Base64Wrapper
import com.shopify.reactnative.shopify_identity.crypto.KeystoreWrapper
import com.shopify.reactnative.shopify_identity.webview.DuplicateCookieMigration
import com.shopify.reactnative.shopify_identity.webview.IdentityWebviewRedirector
import com.shopify.reactnative.shopify_identity.webview.WebviewCookieSyncer
import com.shopify.reactnative.shopify_identity.webview.WebviewRedirectApiClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The constructor is internal, so only code in this module can create the bridge module.
 */
class ShopifyIdentityModule internal constructor(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val androidCookieManager by lazy { CookieManager.getInstance() }
    /**
     * This is the single syncer instance that the redirect, clearing and migration paths all use.
     */
    private val webviewCookieSyncer = WebviewCookieSyncer(androidCookieManager)
    private val keystoreWrapper =
        KeystoreWrapper(reactApplicationContext.applicationContext, Base64Wrapper())
    /**
     * The client, factory and redirector form a lazy chain, so the first redirect call builds all
     * three and later calls reuse them.
     */
    private val okHttpClient by lazy { OkHttpClient() }
    private val apiFactory by lazy { WebviewRedirectApiClientFactory(okHttpClient) }
    internal val identityWebviewRedirector by lazy {
        IdentityWebviewRedirector(apiFactory, webviewCookieSyncer)
    }

    /**
     * JavaScript looks up the module by this name.
     */
    override fun getName() = "ShopifyIdentityModule"

    override fun initialize() {
        super.initialize()

        // Run the duplicate cookie migration in the background.
        CoroutineScope(Dispatchers.IO).launch {
            // The migration is launched without waiting for it, so initialize returns before it
            // finishes.
            clearDuplicateCookiesIfNeeded()
        }
    }

    @ReactMethod
    fun followIdentityWebviewRedirects(
        userAgent: String,
        adminUrl: String,
        url: String,
        cookies: ReadableArray,
        domains: ReadableArray,
        additionalHeaders: ReadableMap?,
        promise: Promise
    ) {
        // A failed redirect or cookie sync rejects the promise, as the other bridge methods do.
        wrapApiCall(promise) {
            // Header values that are not strings become their toString form before they are sent.
            val nativeAdditionalHeaders = additionalHeaders?.toHashMap()?.entries?.associate { kv ->
                kv.key to kv.value.toString()
            }
            // Entries in cookies or domains that are not strings are dropped with a log by
            // toStringList.
            val result = identityWebviewRedirector.followIdentityWebviewRedirects(
                userAgent = userAgent,
                authAdminUrl = adminUrl,
                url = url,
                cookies = cookies.toStringList(),
                allowedRedirectDomains = domains.toStringList(),
                additionalHeaders = nativeAdditionalHeaders
            )

            // Cookies are keyed by name, so if two result cookies share a name, the later one
            // replaces the earlier one in the map.
            val webviewCookies = Arguments.createMap().apply {
                for (cookie in result.cookies) {
                    putString(cookie.name, cookie.value)
                }
            }
            val identityResult = Arguments.createMap().apply {
                putString("adminURL", result.adminUrl)
                putMap("cookies", webviewCookies)
            }
            promise.resolve(identityResult)
        }
    }

    @ReactMethod
    fun clearDomainWebviewCookies(domain: String, promise: Promise) {
        // The promise resolves with null once the syncer returns; any exception it throws rejects
        // with code "-1".
        CoroutineScope(Dispatchers.IO).launch {
            try {
                webviewCookieSyncer.clearDomainCookies(domain)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject(UNKNOWN_ERROR_CODE, e.message, e)
            }
        }
    }

    @ReactMethod
    fun clearAllWebviewCookies(promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                webviewCookieSyncer.clearAllCookies()
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject(UNKNOWN_ERROR_CODE, e.message, e)
            }
        }
    }

    /**
     * The promise resolves with whatever getOrCreateRSAKey returns for the identifier.
     */
    @ReactMethod
    fun generateProofOfPossessionKeys(
        identifier: String,
        keychainSharingAccessGroup: String,
        replaceExisting: Boolean,
        promise: Promise
    ) = wrapApiCall(promise) {
        // replaceExisting is forwarded to the keystore; the access group parameter is accepted
        // but not passed on.
        promise.resolve(keystoreWrapper.getOrCreateRSAKey(identifier, replaceExisting))
    }

    @ReactMethod
    fun deleteProofOfPossessionKeys(identifier: String, promise: Promise) = wrapApiCall(promise) {
        keystoreWrapper.removeRSAKey(identifier)
        promise.resolve(null)
    }

    /**
     * The message is signed with the key stored under identifier, and the promise resolves with
     * the signer's return value.
     */
    @ReactMethod
    fun signWithProofOfPossessionKey(
        identifier: String,
        keychainSharingAccessGroup: String,
        message: String,
        promise: Promise
    ) = wrapApiCall(promise) {
        val signedMessage = keystoreWrapper.signWithRSAKey(identifier, message)
        promise.resolve(signedMessage)
    }

    @ReactMethod
    fun openLoginAuth(
        url: String,
        redirectUrl: String,
        additionalHeaders: ReadableMap?,
        isE2E: Boolean,
        autofillPassword: String?,
        promise: Promise,
    ) {
        // If no activity is in the foreground, the application context is used to start the login
        // flow.
        val activeActivity = reactApplicationContext.currentActivity ?: reactApplicationContext

        // The login flow runs on the main dispatcher, unlike the other bridge methods, which run
        // on IO.
        CoroutineScope(Dispatchers.Main).launch {
            val nativeAdditionalHeaders = additionalHeaders?.entryIterator?.asSequence()?.associate { kv ->
                kv.key to kv.value.toString()
            }
            // The specific LoginException types are caught before the general Exception. For
            // example, a UserError rejects with "cancelled", while an exception outside these
            // types rejects with "other".
            try {
                val fullRedirectUrl = IdentityAuthorization.openLoginAuth(
                    fromActivity = activeActivity,
                    loginUrl = url,
                    additionalHeaders = nativeAdditionalHeaders,
                    redirectUrl = redirectUrl,
                    isE2E = isE2E,
                    autofillPassword = autofillPassword,
                )

                val resultMap = Arguments.createMap().apply {
                    putString("fullRedirectUrl", fullRedirectUrl)
                }
                promise.resolve(resultMap)
            } catch (e: LoginException.UserError) {
                promise.reject(USER_CANCELLED_ERROR, e)
            } catch (e: LoginException.IdentityWebviewError) {
                promise.reject(IDENTITY_WEBVIEW_REDIRECT_ERROR, e)
            } catch (e: LoginException.UnknownError) {
                promise.reject(UNKNOWN_ERROR_CODE, e)
            } catch (e: Exception) {
                promise.reject(OTHER_ERROR, e)
            }
        }
    }

    /**
     * The fallback storage methods run on the calling bridge thread without a coroutine. Reading a
     * missing key resolves with null.
     */
    @ReactMethod
    fun fallbackStorageGetStringAndroid(key: String, promise: Promise) {
        try {
            val value = storagePrefs.getString(key, null)
            promise.resolve(value)
        } catch (e: Exception) {
            promise.reject("E_STORAGE_READ", e.message, e)
        }
    }

    @ReactMethod
    fun fallbackStorageSetStringAndroid(key: String, value: String, promise: Promise) {
        try {
            // apply commits the change in memory at once and writes it to disk in the background,
            // so the promise may resolve before the value is persisted.
            storagePrefs.edit().putString(key, value).apply()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("E_STORAGE_WRITE", e.message, e)
        }
    }

    @ReactMethod
    fun fallbackStorageRemoveStringAndroid(key: String, promise: Promise) {
        try {
            storagePrefs.edit().remove(key).apply()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("E_STORAGE_DELETE", e.message, e)
        }
    }

    @ReactMethod
    fun getBlockStoreAccountUUIDsAndroid(promise: Promise) = wrapBlockStoreCall(promise) {
        val uuids = blockStoreManager.getAccountUUIDs()
        val array = Arguments.createArray()
        uuids.forEach { array.pushString(it) }
        promise.resolve(array)
    }

    @ReactMethod
    fun getBlockStoreTokensForIdAndroid(uuid: String, promise: Promise) = wrapBlockStoreCall(promise) {
        val tokens = blockStoreManager.getTokensForId(uuid)

        if (tokens == null) {
            promise.resolve(null)
        } else {
            val params = Arguments.createMap().apply {
                tokens.idToken?.let { putString("idToken", it) }
                tokens.refreshToken?.let { putString("refreshToken", it) }
            }
            promise.resolve(params)
        }
    }

    @ReactMethod
    fun saveBlockStoreTokensAndroid(
        uuid: String,
        idToken: String?,
        refreshToken: String?,
        promise: Promise
    ) {
        // This check runs before any coroutine starts, so a save with both tokens null rejects
        // right away with "-1" and never reaches the block store.
        if (idToken == null && refreshToken == null) {
            Log.e(
                TAG,
                "saveBlockStoreTokensAndroid called with both idToken and refreshToken null for UUID: $uuid"
            )
            promise.reject(UNKNOWN_ERROR_CODE, "Both idToken and refreshToken are null", null as Throwable?)
            return
        }

        wrapBlockStoreCall(promise) {
            blockStoreManager.saveTokensForId(uuid, idToken, refreshToken)
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun removeBlockStoreAccountAndroid(uuid: String, promise: Promise) = wrapBlockStoreCall(promise) {
        blockStoreManager.removeAccount(uuid)
        promise.resolve(null)
    }

    /**
     * The migration receives the module's private preferences file together with the shared
     * syncer, and migrateIfNeeded decides whether any work is done.
     */
    private suspend fun clearDuplicateCookiesIfNeeded() {
        val prefs: SharedPreferences =
            reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val migration = DuplicateCookieMigration(
            cookieSyncer = webviewCookieSyncer,
            preferences = prefs,
        )

        migration.migrateIfNeeded()
    }

    /**
     * Each call starts a new IO scope that is not tied to the module's lifecycle. The function
     * must resolve the promise itself; only a thrown exception rejects it, with code "-1" and the
     * exception message.
     */
    private fun wrapApiCall(promise: Promise, function: suspend () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                function()
            } catch (e: Exception) {
                promise.reject(UNKNOWN_ERROR_CODE, e.message, e)
            }
        }
    }

    /**
     * This behaves like wrapApiCall and keeps the block store calls on their own wrapper.
     */
    private fun wrapBlockStoreCall(promise: Promise, function: suspend () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                function()
            } catch (e: Exception) {
                promise.reject(UNKNOWN_ERROR_CODE, e.message, e)
            }
        }
    }

    /**
     * Only string entries are kept, in their original order. For example, ["a", 3, "b"] becomes
     * ["a", "b"], and one error is logged for the number.
     */
    private fun ReadableArray.toStringList(): List<String> {
        val list = mutableListOf<String>()
        for (index in 0 until size()) {
            if (getType(index) === ReadableType.String) {
                getString(index)?.let { list.add(it) }
            } else {
                Log.e(TAG, "Expected readable array to be of type string but was ${getType(index)}")
            }
        }
        return list
    }

    /**
     * This preferences file is separate from PREFS_NAME, so fallback storage keys never share a
     * file with the migration's preferences.
     */
    private val storagePrefs: SharedPreferences by lazy {
        reactApplicationContext.getSharedPreferences(STORAGE_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The manager and its storage wrapper are created on the first block store call.
     */
    private val blockStoreManager: IdentityBlockStoreManager by lazy {
        IdentityBlockStoreManager(BlockStoreStorageWrapper(reactApplicationContext.applicationContext))
    }

    companion object {
        private const val TAG = "ShopifyIdentityModule"
        private const val PREFS_NAME = "shopify_identity_prefs"
        private const val STORAGE_PREFS_NAME = "identity_persistent_storage"

        /**
         * These are the rejection codes JavaScript receives. "-1" covers general failures and
         * LoginException.UnknownError, "-2" covers webview errors from the login flow, "cancelled"
         * covers user errors, and "other" covers any other exception from the login flow.
         */
        private const val UNKNOWN_ERROR_CODE = "-1"
        private const val IDENTITY_WEBVIEW_REDIRECT_ERROR = "-2"
        private const val USER_CANCELLED_ERROR = "cancelled"
        private const val OTHER_ERROR = "other"
    }
}
