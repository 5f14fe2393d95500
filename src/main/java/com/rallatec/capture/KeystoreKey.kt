/*
 * Returns the queue's AES key from AndroidKeyStore, generating it on the first call when no secret
 * key exists under the alias. The method is synchronized so that concurrent first calls cannot
 * both generate one.
 */
package com.rallatec.capture

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The capture-queue AES-256 (GCM, no padding) key, held in AndroidKeyStore
 * under [ALIAS] and generated on first use.
 */
object KeystoreKey {

    private const val ALIAS = "rallatec_capture_queue_v1"
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"

    @Synchronized
    fun get(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

        (keyStore.getKey(ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        // The keystore lets this key encrypt and decrypt only with AES/GCM and no padding; a
        // cipher requested with another mode or padding fails when it is initialised with the key.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        generator.init(spec)

        return generator.generateKey()
    }
}
