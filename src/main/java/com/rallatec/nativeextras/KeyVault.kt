/*
 * Keeps secret keys by alias: find gives null when none exists, create makes a new key, and delete
 * removes one, declaring KeyStore checked exceptions.
 */
package com.rallatec.nativeextras

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/** The hardware-key boundary. */
interface KeyVault {
    fun find(alias: String): SecretKey?

    fun create(alias: String): SecretKey

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun delete(alias: String)
}
