package app.calroren.data

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with a key kept in one file of the app's private storage, shared by [DataCipher] and
 * [KeyVault]. Output is a 12-byte nonce followed by the ciphertext and its 16-byte tag.
 */
internal class AtRestKey(private val file: File) {

    private val key: SecretKeySpec by lazy { SecretKeySpec(loadOrCreate(), "AES") }

    private fun loadOrCreate(): ByteArray = synchronized(LOCK) {
        if (file.exists()) {
            val stored = file.readBytes()
            if (stored.size == KEY_BYTES) return stored
        }
        val fresh = ByteArray(KEY_BYTES).also { random.nextBytes(it) }
        // Written to a temp file and renamed, so a crash never leaves half a key behind.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(fresh)
        if (!tmp.renameTo(file)) {
            file.writeBytes(fresh)
            tmp.delete()
        }
        fresh
    }

    fun encrypt(plain: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        return nonce + cipher.doFinal(plain)
    }

    /** Throws when [sealed] was not made by [encrypt] with this key. */
    fun decrypt(sealed: ByteArray): ByteArray {
        require(sealed.size > NONCE_BYTES) { "Too short to be encrypted data" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_BYTES))
        return cipher.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_BYTES = 32
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
        val random = SecureRandom()
        /** One lock for every key file, so two instances never race to create the same one. */
        val LOCK = Any()
    }
}
