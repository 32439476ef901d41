package app.calroren.data

import android.app.Application
import java.io.File

/**
 * Encrypts whole files the app keeps private, such as PairingStore's pairings with their link
 * keys. AES-GCM with a key in the app's private files (the Android Keystore is not used).
 *
 * An object, so callers need no Context: the key file is found through the running Application.
 */
object KeyVault {

    private var opened: Pair<File, AtRestKey>? = null

    fun encrypt(plain: ByteArray): ByteArray = key().encrypt(plain)

    /** Throws when [sealed] was not made by [encrypt] on this phone. */
    fun decrypt(sealed: ByteArray): ByteArray = key().decrypt(sealed)

    @Synchronized
    private fun key(): AtRestKey {
        val file = File(application().filesDir, KEY_FILE)
        opened?.let { (f, k) -> if (f == file) return k }
        return AtRestKey(file).also { opened = file to it }
    }

    private fun application(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
            ?: error("KeyVault used before the app started")

    private const val KEY_FILE = "key_vault.key"
}
