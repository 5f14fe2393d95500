/*
 * Looks up, generates and removes AES keys in the Android KeyStore by alias, and reports whether a
 * given key lives in secure hardware. find and delete each open a freshly loaded KeyStore through
 * keyStore(), so no state is held between calls. create goes through the same provider, which is
 * why a generated key is afterwards visible to find and delete under that alias.
 */
package com.rallatec.nativeextras

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

/**
 * The one Android KeyStore boundary. Keys are AES-256/GCM and need no user
 * authentication. Hardware backing is reported, not assumed.
 */
class AndroidKeyVault : KeyVault {
    companion object {
        private const val PROVIDER = "AndroidKeyStore"
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(PROVIDER).apply { load(null) }

    /**
     * The password is null, and the safe cast gives null both when the alias is absent and when
     * the entry is not a secret key.
     */
    override fun find(alias: String): SecretKey? =
        keyStore().getKey(alias, null) as? SecretKey

    override fun create(alias: String): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        // GCM with no padding and randomized encryption required means the provider picks each IV
        // when encrypting; callers cannot supply their own.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun delete(alias: String) {
        val keyStore = keyStore()
        // The containsAlias check makes deleting an unknown alias a quiet no-op.
        if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
    }

    /** Hardware backing as reported by the platform; null when it cannot be read. */
    fun isHardwareBacked(key: SecretKey): Boolean? =
        try {
            val info = SecretKeyFactory
                .getInstance(key.algorithm, PROVIDER)
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
            // From API 31, securityLevel decides, and UNKNOWN_SECURE counts as hardware. A
            // software or plain unknown level gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                    info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX ||
                    info.securityLevel == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE
            } else {
                @Suppress("DEPRECATION")
                info.isInsideSecureHardware
            }
        } catch (e: Exception) {
            // Any failure, such as a key not owned by this provider, yields null rather than
            // false. Callers can thus tell "not known" from "not backed".
            null
        }
}
