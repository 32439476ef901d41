package app.calroren.data

import android.content.Context
import android.util.Base64
import android.util.Log

/**
 * Encrypts the text stored at rest (payment senders and raw text, sample text and outcome) so it
 * is not kept in the clear. Strings go out as Base64 of AES-GCM output; the key lives in the app's
 * private files.
 */
class DataCipher(context: Context) {

    private val key = AtRestKey(java.io.File(context.applicationContext.filesDir, KEY_FILE))

    /** Null in, null out. */
    fun encrypt(plain: String?): String? {
        if (plain == null) return null
        return Base64.encodeToString(key.encrypt(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Null in, null out; also null when [stored] can't be decrypted with this phone's key. */
    fun decrypt(stored: String?): String? {
        if (stored == null) return null
        return try {
            key.decrypt(Base64.decode(stored, Base64.NO_WRAP)).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "Could not decrypt a stored value", e)
            null
        }
    }

    private companion object {
        const val TAG = "DataCipher"
        const val KEY_FILE = "data_cipher.key"
    }
}
