/*
 * Seals payloads with AES-GCM, bound to caller-supplied associated data, and puts the generated IV
 * and its length in front so decrypt can rebuild the parameters. Each call fetches the key from
 * keyProvider anew.
 */
package com.rallatec.capture

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM implementation of [PayloadCipher].
 *
 * Output layout: `[ivLen: 1 byte][iv][ciphertext+tag]`.
 */
class AesGcmCipher(private val keyProvider: () -> SecretKey) : PayloadCipher {

    override fun encrypt(plain: ByteArray, associatedData: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the provider generates a fresh one, which is read back below.
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider())
        cipher.updateAAD(associatedData)

        val iv = cipher.iv
        val sealed = cipher.doFinal(plain)

        return ByteArray(1 + iv.size + sealed.size).also { out ->
            out[0] = iv.size.toByte()
            System.arraycopy(iv, 0, out, 1, iv.size)
            System.arraycopy(sealed, 0, out, 1 + iv.size, sealed.size)
        }
    }

    override fun decrypt(encrypted: ByteArray, associatedData: ByteArray): ByteArray {
        require(encrypted.isNotEmpty()) { "Empty payload" }
        // Masking keeps a length byte above 127 positive.
        val ivLen = encrypted[0].toInt() and 0xFF
        // Accept only IV lengths of 12 to 16 bytes followed by at least one
        // byte of ciphertext.
        require(ivLen in 12..16 && encrypted.size > 1 + ivLen) { "Malformed payload" }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is read in place, starting at offset 1.
        val spec = GCMParameterSpec(TAG_BITS, encrypted, 1, ivLen)
        cipher.init(Cipher.DECRYPT_MODE, keyProvider(), spec)
        cipher.updateAAD(associatedData)

        // The tag is verified here: a wrong key, altered bytes or different associated data make
        // doFinal throw.
        return cipher.doFinal(encrypted, 1 + ivLen, encrypted.size - 1 - ivLen)
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_BITS = 128
    }
}
