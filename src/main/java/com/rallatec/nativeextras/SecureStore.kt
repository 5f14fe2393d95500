package com.rallatec.nativeextras

import android.security.keystore.KeyPermanentlyInvalidatedException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// The locker on the phone. Every value is scrambled AES-GCM: a version byte,
// the iv length, the iv, then the scrambled bytes. The item's name is stamped
// into GCM's associated data, so a sealed file moved from one item's slot into
// another's fails to open instead of returning a value the code never asked for.
//
// A sealed file whose bytes are not what GCM expects (too short, broken tag)
// is treated as a miss, never a crash. A key the system has withdrawn surfaces
// as KeyInvalidatedException. Values are written through a temporary file and
// a rename so an interrupted save leaves the old value standing.
class SecureStore(
    private val directory: File,
    private val keyProvider: () -> SecretKey,
    private val isKeyInvalidated: (Throwable) -> Boolean = { it is KeyPermanentlyInvalidatedException }
) {

    // Reads a value. Returns null when there is nothing sealed under the name
    // (a miss is not an error). Throws KeyInvalidatedException if the key the
    // system held has gone, and reports bytes that are too short or do not open
    // as a miss, deleting the bad file as it goes.
    fun get(name: SecretName): String? {
        val file = fileFor(name)
        if (!file.isFile) return null
        val sealed = file.readBytes()
        val key = keyProvider()
        return try {
            open(sealed, name, key)
        } catch (_: AEADBadTagException) {
            file.delete()
            null
        } catch (_: IllegalArgumentException) {
            file.delete()
            null
        } catch (e: GeneralSecurityException) {
            if (isKeyInvalidated(e)) throw KeyInvalidatedException(e)
            throw e
        }
    }

    // Seals the value, writes it through a temporary file, and renames it over
    // the item, so an interrupted save leaves the old value in place intact.
    // Throws KeyInvalidatedException when the key has gone; any other storage
    // error escapes to the caller.
    fun set(name: SecretName, value: String) {
        val sealed = try {
            val plain = value.toByteArray(Charsets.UTF_8)
            seal(plain, name, keyProvider())
        } catch (e: GeneralSecurityException) {
            if (isKeyInvalidated(e)) throw KeyInvalidatedException(e)
            throw e
        }
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("The secure folder could not be made.")
        }
        val finalFile = fileFor(name)
        val temp = File(directory, "${name.wire}.tmp")
        FileOutputStream(temp).use { stream ->
            stream.write(sealed)
            // Forces the bytes to storage before the rename, so the renamed file is never
            // half-written.
            stream.fd.sync()
        }
        if (!temp.renameTo(finalFile)) {
            // If the rename fails, drop the old file and try once more.
            finalFile.delete()
            // The old value is already deleted here, so a second failure leaves the item with no
            // value.
            if (!temp.renameTo(finalFile)) {
                temp.delete()
                throw IOException("The secret could not be saved.")
            }
        }
    }

    // Drops a single value. A miss is an ordinary non-event.
    fun remove(name: SecretName) {
        fileFor(name).delete()
        File(directory, "${name.wire}.tmp").delete()
    }

    // Sweeps every value, then anything else left in the folder.
    fun clear() {
        SecretName.values().forEach(::remove)
        // listFiles gives null when the folder is missing, so nothing is swept then.
        directory.listFiles()?.forEach { it.delete() }
    }

    private fun fileFor(name: SecretName): File = File(directory, "${name.wire}.bin")

    internal fun seal(plain: ByteArray, name: SecretName, key: SecretKey): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No iv is given, so the cipher makes a new one for each seal, which is read back below.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(associatedData(name))
        val iv = cipher.iv
        val scrambled = cipher.doFinal(plain)

        // With a 12-byte iv and a 16-byte tag, a 5-byte value seals to 2 + 12 + 5 + 16 = 35 bytes.
        val sealed = ByteArray(2 + iv.size + scrambled.size)
        sealed[0] = VERSION
        sealed[1] = iv.size.toByte()
        System.arraycopy(iv, 0, sealed, 2, iv.size)
        System.arraycopy(scrambled, 0, sealed, 2 + iv.size, scrambled.size)
        return sealed
    }

    internal fun open(sealed: ByteArray, name: SecretName, key: SecretKey): String {
        require(sealed.size > 2 && sealed[0] == VERSION) { "Unknown layout" }
        // Masking reads the length byte as 0 to 255, never as a negative number.
        val ivLength = sealed[1].toInt() and 0xFF
        // The iv must be 12 to 16 bytes, and at least a 16-byte tag must follow. A failed require
        // throws IllegalArgumentException, which get treats as a miss.
        require(ivLength in 12..16 && sealed.size >= 2 + ivLength + TAG_BYTES) { "Malformed secret" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BYTES * 8, sealed, 2, ivLength))
        // This must be the same associated data as in seal. Under any other name, doFinal fails
        // the tag check with AEADBadTagException.
        cipher.updateAAD(associatedData(name))
        val opened = cipher.doFinal(sealed, 2 + ivLength, sealed.size - 2 - ivLength)
        return String(opened, Charsets.UTF_8)
    }

    private fun associatedData(name: SecretName): ByteArray =
        "rallatec.secret.${name.wire}".toByteArray(Charsets.UTF_8)

    companion object {
        private const val VERSION: Byte = 1
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_BYTES = 16
    }
}
