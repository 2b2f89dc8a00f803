/*
 * Creates, reads, deletes and uses RSA key pairs in the Android keystore, one alias per kid, and
 * returns results to React Native as writable maps. Both getOrCreateRSAKey and signWithRSAKey go
 * through getOrCreateRSAKeyPair, which reloads the keystore and either reads the stored entry or
 * calls generateKeyPair. generateKeyPair steps from most to least protected settings and
 * re-initializes one generator through initializeKeyPairGenerator and a spec builder before each
 * attempt. Keys and signatures leave as unpadded, unwrapped Base64, and failures surface as
 * IdentityApiError.
 */
package com.shopify.reactnative.shopify_identity.crypto

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.shopify.reactnative.shopify_identity.error.IdentityApiError
import com.shopify.reactnative.shopify_identity.error.IdentityApiError.IdentityApiErrorType
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Calendar
import javax.security.auth.x500.X500Principal

/**
 * Keeps no key state: every call reloads the keystore. The context is used only by the
 * KeyPairGeneratorSpec path, and base64 is used for all encoding.
 */
class KeystoreWrapper(
    val context: Context,
    val base64: Base64Wrapper
) {
    /**
     * Returns publicKeyPem, created (true when a pair was just generated) and keyComponents.
     * replaceExisting forces generation even if the alias exists. Any exception, including one
     * from the last generation step, is logged and rethrown as GENERATE_RSA_KEYS_FAILED.
     */
    fun getOrCreateRSAKey(kid: String, replaceExisting: Boolean = false): WritableMap {
        try {
            val keyPairWithCreationStatus = getOrCreateRSAKeyPair(kid, replaceExisting)
            val keyPair = keyPairWithCreationStatus["keypair"] as KeyPair

            val publicKey = keyPair.public as RSAPublicKey
            // BigInteger.toByteArray is two's complement, so a 2048-bit modulus with its top bit
            // set gives 257 bytes with a leading zero, which is 343 characters. The F4 exponent
            // 65537 gives 3 bytes, which is 4 characters.
            val encodedModulus = publicKey.modulus.toByteArray().base64Encode(base64)
            val encodedPublicExponent = publicKey.publicExponent.toByteArray().base64Encode(base64)

            val modulusExponent = writableMapOf(
                "modulus" to encodedModulus,
                "publicExponent" to encodedPublicExponent
            )
            // created is cast to Boolean so that writableMapOf's Boolean branch accepts it, and
            // modulusExponent nests as a WritableMap.
            return writableMapOf(
                "publicKeyPem" to keyPair.public.toPemFormat(base64),
                "created" to keyPairWithCreationStatus["created"] as Boolean,
                "keyComponents" to modulusExponent,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Unable to get or create RSA key", e)
            throw IdentityApiError(IdentityApiErrorType.GENERATE_RSA_KEYS_FAILED, e)
        }
    }

    /**
     * Only a KeyStoreException from deleteEntry is logged and swallowed. Failures from getInstance
     * or load reach the caller unwrapped.
     */
    fun removeRSAKey(kid: String) {
        val keyStore = KeyStore.getInstance(KEYSTORE_IDENTIFIER)
        keyStore.load(null)
        try {
            keyStore.deleteEntry(getKeystoreAlias(kid))
        } catch (e: KeyStoreException) {
            Log.e(TAG, "Unable to delete key from keystore", e)
        }
    }

    /**
     * Signs the UTF-8 bytes of message and returns unpadded Base64. A 2048-bit key gives a
     * 256-byte signature, which is 342 characters. Because this goes through
     * getOrCreateRSAKeyPair, an unknown kid silently gets a new key instead of an error. Failures
     * become SIGN_WITH_RSA_KEYS_FAILED.
     */
    fun signWithRSAKey(kid: String, message: String): String {
        try {
            val keyPair = getOrCreateRSAKeyPair(kid)["keypair"] as KeyPair
            val sig = Signature.getInstance(SIGNING_ALGORITHM).run {
                initSign(keyPair.private)
                update(message.toByteArray())
                sign()
            }
            return sig.base64Encode(base64)
        } catch (e: Exception) {
            Log.e(TAG, "Unable to sign with RSA key", e)
            throw IdentityApiError(IdentityApiErrorType.SIGN_WITH_RSA_KEYS_FAILED, e)
        }
    }

    /**
     * The result map holds a KeyPair under "keypair" and a Boolean under "created". Callers cast
     * both, so these key names must match the call sites.
     */
    private fun getOrCreateRSAKeyPair(kid: String, replaceExisting: Boolean = false): Map<String, Any> {
        val keyStore = KeyStore.getInstance(KEYSTORE_IDENTIFIER)
        keyStore.load(null)
        val rsaPrivateKeyAlias = getKeystoreAlias(kid)
        if (replaceExisting || !keyStore.containsAlias(rsaPrivateKeyAlias)) {
            val keyPairGenerator = KeyPairGenerator.getInstance(
                RSA_NAME_OLDER_ANDROID_VERSION, KEYSTORE_IDENTIFIER
            )
            return mapOf(
                "keypair" to generateKeyPair(
                    DOES_API_LEVEL_SUPPORT_STRONGBOX,
                    rsaPrivateKeyAlias,
                    keyPairGenerator
                ),
                "created" to true,
            )
        } else {
            try {
                // If getEntry throws or the entry is not a PrivateKeyEntry, the cast fails. Both
                // cases land in the catch below, which regenerates instead of failing.
                val keyEntry =
                    keyStore.getEntry(rsaPrivateKeyAlias, null) as KeyStore.PrivateKeyEntry
                // The entry holds no separate public key, so it is taken from the certificate
                // stored with the private key.
                val keyPair = KeyPair(keyEntry.certificate.publicKey, keyEntry.privateKey)
                return mapOf(
                    "keypair" to keyPair,
                    "created" to false,
                )
            } catch (e: Exception) {
                // Regenerating keeps callers working, but the new pair has a different public key,
                // so created is reported as true.
                Log.e(TAG, "Unable to fetch key from keystore, generating a new key for resiliency", e)
                val keyPairGenerator = KeyPairGenerator.getInstance(
                    RSA_NAME_OLDER_ANDROID_VERSION, KEYSTORE_IDENTIFIER
                )
                return mapOf(
                    "keypair" to generateKeyPair(
                        DOES_API_LEVEL_SUPPORT_STRONGBOX,
                        rsaPrivateKeyAlias,
                        keyPairGenerator
                    ),
                    "created" to true,
                )
            }
        }
    }

    /**
     * For example, kid abc becomes abc.RSA_PRIVATE_KEY. Lookup, generation and deletion all derive
     * the alias this way, so they agree.
     */
    private fun getKeystoreAlias(kid: String) = "${kid}${RSA_PRIVATE_KEY_SUFFIX}"

    /**
     * Returns the first pair that generates, trying up to four settings in order of decreasing
     * protection. The same kpg is re-initialized before each step, so a failed initialize or
     * generateKeyPair just moves on to the next step. When attemptStrongbox is false, the first
     * two steps are skipped. The last step has no try, so its exception reaches the caller.
     */
    @VisibleForTesting
    internal fun generateKeyPair(
        attemptStrongbox: Boolean,
        rsaPrivateKeyAlias: String,
        kpg: KeyPairGenerator
    ): KeyPair {
        // First, attempt to generate a key with StrongBox and lockscreen, which provide the most protection.
        if (attemptStrongbox) {
            try {
                initializeKeyPairGenerator(
                    rsaPrivateKeyAlias,
                    kpg,
                    attemptStrongboxBackedKeyGeneration = true,
                    lockscreenRequired = true
                )
                return kpg.generateKeyPair()
            } catch (e: Exception) {
                Log.i(TAG, "Device either doesn't support strongbox or doesn't have a lockscreen, fallback to less protected key", e)
                // Second, attempt to generate a StrongBox key without the lockscreen requirement.
                try {
                    initializeKeyPairGenerator(
                        rsaPrivateKeyAlias,
                        kpg,
                        attemptStrongboxBackedKeyGeneration = true,
                        lockscreenRequired = false
                    )
                    return kpg.generateKeyPair()
                } catch (e: Exception) {
                    Log.i(TAG, "Device doesn't support strongbox and doesn't have a lockscreen, fallback to less protected key", e)
                }
            }
        }
        // Third, attempt to generate a key without StrongBox but with the lockscreen requirement
        try {
            initializeKeyPairGenerator(
                rsaPrivateKeyAlias,
                kpg,
                attemptStrongboxBackedKeyGeneration = false,
                lockscreenRequired = true
            )
            return kpg.generateKeyPair()
        } catch (e: Exception) {
            Log.i(TAG, "Device doesn't have a lockscreen, fallback to less protected key", e)
        }
        // Default. No StrongBox and no lockscreen requirement.
        initializeKeyPairGenerator(
            rsaPrivateKeyAlias,
            kpg,
            attemptStrongboxBackedKeyGeneration = false,
            lockscreenRequired = false
        )
        val rsaKey = kpg.generateKeyPair()
        Log.i(TAG, "Successfully generated RSA key")
        return rsaKey
    }

    /**
     * Sets up a 2048-bit RSA key with exponent F4 (65537) under the alias. It fills the builder
     * for the current API path through the matching helper, then passes build() to initialize.
     */
    @VisibleForTesting
    internal fun initializeKeyPairGenerator(
        rsaPrivateKeyAlias: String,
        kpg: KeyPairGenerator,
        attemptStrongboxBackedKeyGeneration: Boolean,
        lockscreenRequired: Boolean
    ) {
        val rsaKeyGenParameterSpec = RSAKeyGenParameterSpec(
            RSA_KEY_LENGTH,
            RSAKeyGenParameterSpec.F4
        )

        if (ARE_NEW_APIS_USED) {
            val specBuilder = KeyGenParameterSpec.Builder(
                rsaPrivateKeyAlias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY or KeyProperties.PURPOSE_ENCRYPT or
                    KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_WRAP_KEY
            )
            buildKeysNewApis(
                specBuilder,
                rsaKeyGenParameterSpec,
                lockscreenRequired,
                attemptStrongboxBackedKeyGeneration
            )
            kpg.initialize(specBuilder.build())
        } else {
            // Old Android versions don't have the concept of strongbox devices
            val keygenBuilder: KeyPairGeneratorSpec.Builder = KeyPairGeneratorSpec.Builder(context)
            buildKeysOldApi(
                keygenBuilder,
                rsaKeyGenParameterSpec,
                rsaPrivateKeyAlias,
                lockscreenRequired
            )
            kpg.initialize(keygenBuilder.build())
        }
    }

    /** *****  Key Helpers ******  */

    //////////////////////////////////////////////
    // Builds a key with the following properties
    //    - 2048 bit RSA key
    //    - 30 year lifetime
    //////////////////////////////////////////////
    @Suppress("DEPRECATION")
    internal fun buildKeysOldApi(
        keygenBuilder: KeyPairGeneratorSpec.Builder,
        rsaKeyGenParameterSpec: RSAKeyGenParameterSpec,
        rsaPrivateKeyAlias: String,
        lockscreenRequired: Boolean
    ) {
        // Both calendars start at the current instant and only endYear moves, so validity runs
        // from now to the same instant 30 years later.
        val startYear = Calendar.getInstance()
        val endYear = Calendar.getInstance()
        // Create a 2048-bit RSA key
        // that is valid for 30 years from today
        endYear.add(Calendar.YEAR, 30)
        // Every key gets serial number 1 and the same subject, so certificates differ only in key
        // and dates.
        keygenBuilder
            .setKeySize(RSA_KEY_LENGTH)
            .setAlgorithmParameterSpec(rsaKeyGenParameterSpec)
            .setAlias(rsaPrivateKeyAlias)
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(startYear.time)
            .setEndDate(endYear.time)
            .setSubject(X500Principal(DEFAULT_CERTIFICATE_INFO))
        if (lockscreenRequired) {
            keygenBuilder.setEncryptionRequired()
        }
    }

    //////////////////////////////////////////////
    // Builds a key with the following properties
    //    - Uses the RSA key builder
    //    - Requires the specification of algorithm
    //    - Available everytime the device is unlocked, regardless if a user authenticates after the unlock
    //    - Available after device boot, regardless if user unlocks the device
    //    - Supports SHA 256 and 512, but we only use SHA 256
    //    - Supports Encryption and Signing paddings
    //////////////////////////////////////////////
    internal fun buildKeysNewApis(
        specBuilder: KeyGenParameterSpec.Builder,
        rsaKeyGenParameterSpec: RSAKeyGenParameterSpec,
        lockscreenRequired: Boolean,
        attemptStrongboxBackedKeyGeneration: Boolean
    ) {
        // Key specs
        specBuilder.apply {
            // Mutates the caller's builder in place; initializeKeyPairGenerator builds it
            // afterwards.
            setAlgorithmParameterSpec(rsaKeyGenParameterSpec)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)

            // User authentication security parameters
            setUserAuthenticationRequired(lockscreenRequired)
            if (lockscreenRequired) {
                // Time in seconds the key can be used after the user authenticates
                // to the system via Android Password, Fingerprint, etc.
                setUserAuthenticationValidityDurationSeconds(Int.MAX_VALUE)
            }
            // Strongbox key security parameter
            if (DOES_API_LEVEL_SUPPORT_STRONGBOX) {
                // Set on every attempt, true or false, so the third and default steps of
                // generateKeyPair ask for a non-StrongBox key.
                setIsStrongBoxBacked(attemptStrongboxBackedKeyGeneration)
            }
            // Device boot security parameter
            if (DOES_API_LEVEL_SUPPORT_UNLOCKED_DEVICE_REQUIREMENT) {
                setUnlockedDeviceRequired(false)
            }
            // signWithRSAKey signs with SHA-256 and PKCS#1 padding, so both must stay among the
            // authorized digests and signature paddings, or the keystore refuses to sign.
            setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
        }
    }

    /**
     * The flags are fixed to true, so generateKeyPair always tries StrongBox first and
     * initializeKeyPairGenerator takes the KeyGenParameterSpec branch.
     */
    companion object {
        private val ARE_NEW_APIS_USED = true
        private val P_OR_ABOVE = true
        private val DOES_API_LEVEL_SUPPORT_STRONGBOX = true
        private val DOES_API_LEVEL_SUPPORT_UNLOCKED_DEVICE_REQUIREMENT = true
        private const val TAG = "KeystoreWrapper"
        private const val KEYSTORE_IDENTIFIER = "AndroidKeyStore"
        private const val RSA_KEY_LENGTH = 2048
        private const val RSA_NAME_OLDER_ANDROID_VERSION = "RSA"
        private const val SHA_256_DIGEST = "SHA-256"
        private const val CHARSET_FOR_PEM = "UTF-8"
        private const val PEM_KEY_PREFIX = "-----BEGIN PUBLIC KEY-----\r\n"
        private const val PEM_KEY_SUFFIX = "\r\n-----END PUBLIC KEY-----"
        private const val DEFAULT_CERTIFICATE_INFO = "CN=shopifyuser, O=Android Authority"
        private const val RSA_PRIVATE_KEY_SUFFIX = ".RSA_PRIVATE_KEY"
        private const val SIGNING_ALGORITHM = "SHA256WithRSA"

        /**
         * Builds the header, CRLF, one unwrapped line of unpadded Base64 of the key's X.509
         * encoding, CRLF, then the footer.
         */
        fun PublicKey.toPemFormat(base64: Base64Wrapper): String {
            val base64Encoded = encoded.base64Encode(base64)
            return "$PEM_KEY_PREFIX$base64Encoded$PEM_KEY_SUFFIX"
        }

        /**
         * NO_WRAP keeps the output on one line and NO_PADDING drops the trailing '=', so n bytes
         * give ceil(4n/3) characters: 5 bytes give 7 instead of 8.
         */
        fun ByteArray.base64Encode(base64: Base64Wrapper): String {
            return String(
                base64.encode(this, Base64.NO_WRAP or Base64.NO_PADDING or Base64.NO_CLOSE), Charset.forName(
                    CHARSET_FOR_PEM
                )
            )
        }
    }

}

/**
 * Returns the created WritableMap with current state of the object
 * @param values List<Pair<String, *>>
 * @return WritableMap
 */
fun writableMapOf(vararg values: Pair<String, *>): WritableMap {
    // Each value is stored by its runtime type. A Long, Float or any other type throws
    // IllegalArgumentException naming the key, and the partly filled map is never returned.
    val newMap = Arguments.createMap()

    values.forEach { (key, value) ->
        when (value) {
            // A null is stored as an explicit null, not skipped, so the key is still present.
            null -> newMap.putNull(key)
            is Boolean -> newMap.putBoolean(key, value)
            is Double -> newMap.putDouble(key, value)
            is Int -> newMap.putInt(key, value)
            is String -> newMap.putString(key, value)
            is WritableMap -> newMap.putMap(key, value)
            is WritableArray -> newMap.putArray(key, value)
            else -> throw IllegalArgumentException("Unsupported value type ${value::class.java.name} for key [$key]")
        }
    }
    return newMap
}
