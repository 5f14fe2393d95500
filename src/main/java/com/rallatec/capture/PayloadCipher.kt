package com.rallatec.capture

/**
 * The seam between the queue and whatever holds the key. Callers get encrypt and decrypt only;
 * the interface never exposes the key itself.
 */
interface PayloadCipher {
    /** Encrypt [plain], binding it to [associatedData]. */
    fun encrypt(plain: ByteArray, associatedData: ByteArray): ByteArray

    /** Decrypt [encrypted] that was bound to [associatedData]; throws when it does not verify. */
    fun decrypt(encrypted: ByteArray, associatedData: ByteArray): ByteArray
}
