package com.rallatec.nativeextras

import javax.crypto.SecretKey

// The one key that seals the stored secrets, kept in the vault under a single
// alias. Access is synchronised so two callers finding no key cannot both
// create one.
class SessionKey(
    private val vault: KeyVault,
    private val alias: String = ALIAS
) {

    @Synchronized
    fun get(): SecretKey = vault.find(alias) ?: vault.create(alias)

    @Synchronized
    fun reset() {
        // After this, get makes a fresh key, and values sealed under the old one open as misses.
        vault.delete(alias)
    }
    companion object {
        const val ALIAS = "rallatec_session_v1"
    }
}
