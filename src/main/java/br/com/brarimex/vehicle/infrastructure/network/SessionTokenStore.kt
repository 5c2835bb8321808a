/*
 * Keeps the access and refresh tokens in a private SharedPreferences file, each encrypted with
 * AES/GCM under a key held in the Android Keystore. save encrypts both tokens and writes them in
 * one committed edit. accessToken and refreshToken each decrypt a single entry. The key is looked
 * up by alias on every encrypt and decrypt, and is generated the first time it is missing. A
 * stored value whose GCM tag fails to verify wipes the whole preferences file, so later reads
 * report no session.
 */
package br.com.brarimex.vehicle.infrastructure.network

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Persists authentication tokens encrypted at rest with an Android Keystore AES key.
 */
class SessionTokenStore(
    context: Context
) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Persists both authentication tokens atomically.
     */
    fun save(
        accessToken: String,
        refreshToken: String
    ) {
        // A blank token throws IllegalArgumentException before anything is encrypted or written.
        require(accessToken.isNotBlank() && refreshToken.isNotBlank())
        // Both puts share one edit, so the two tokens are written together. commit is synchronous
        // and reports failure by returning false. The first save also generates the Keystore key
        // through encrypt.
        val committed = preferences.edit()
            .putString(ACCESS_TOKEN_KEY, encrypt(accessToken))
            .putString(REFRESH_TOKEN_KEY, encrypt(refreshToken))
            .commit()
        check(committed) { "Could not persist the authentication session." }
    }

    /**
     * Returns the decrypted access token, or null when no session exists.
     */
    fun accessToken(): String? {
        return readToken(ACCESS_TOKEN_KEY)
    }

    /**
     * Returns the decrypted refresh token, or null when no session exists.
     */
    fun refreshToken(): String? {
        return readToken(REFRESH_TOKEN_KEY)
    }

    /**
     * Removes the complete local authentication session.
     */
    @SuppressLint("ApplySharedPref")
    fun clear() {
        // clear removes every entry in this preferences file, not only the two token keys.
        val committed = preferences.edit()
            .clear()
            .commit()
        check(committed) { "Could not clear the authentication session." }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun readToken(
        key: String
    ): String? {
        // A missing key returns null without touching the Keystore.
        return preferences.getString(key, null)?.let { encryptedToken ->
            try {
                decrypt(encryptedToken)
            } catch (exception: AEADBadTagException) {
                VehicleLogger.w(
                    LOG_TAG,
                    "Stored authentication tokens cannot be decrypted; clearing the invalid session.",
                    exception
                )
                // This wipes both tokens, so after one bad entry both accessors return null.
                clear()
                null
            }
        }
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the cipher produces a fresh one for each call, and it is read back
        // through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encryptedValue = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        // The stored layout is IV, then ciphertext with the GCM tag appended. For example, "abc"
        // gives 12 + 3 + 16 = 31 bytes, which is 44 Base64 characters.
        val combinedValue = cipher.iv + encryptedValue
        return Base64.encodeToString(combinedValue, Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val combinedValue = Base64.decode(value, Base64.NO_WRAP)
        // A value must be longer than the IV. A value of 12 bytes or fewer throws instead of
        // reaching the cipher.
        require(combinedValue.size > GCM_IV_LENGTH) {
            "Stored authentication token is invalid."
        }
        // The split offset has to match the IV length written by encrypt.
        val iv = combinedValue.copyOfRange(0, GCM_IV_LENGTH)
        val encryptedValue = combinedValue.copyOfRange(GCM_IV_LENGTH, combinedValue.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        return cipher.doFinal(encryptedValue).toString(StandardCharsets.UTF_8)
    }

    /**
     * Each call loads the Keystore and returns the existing key for the alias. Only when that
     * lookup fails does it create a 256-bit AES key for GCM with no padding, usable for both
     * encryption and decryption.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply {
            load(null)
        }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let {
            return it
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE
        )
        val specification = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(AES_KEY_SIZE_BITS)
            .build()
        keyGenerator.init(specification)
        return keyGenerator.generateKey()
    }

    private companion object {
        const val LOG_TAG = "SessionTokenStore"
        const val PREFERENCES_NAME = "vehicle_session"
        const val ACCESS_TOKEN_KEY = "access_token"
        const val REFRESH_TOKEN_KEY = "refresh_token"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val KEY_ALIAS = "vehicle_session_tokens"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val AES_KEY_SIZE_BITS = 256
        const val GCM_IV_LENGTH = 12
        const val GCM_TAG_LENGTH_BITS = 128
    }
}
