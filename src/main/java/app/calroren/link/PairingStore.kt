/*
 * Keeps this phone's pairings as a list in a KeyVault-encrypted file, loaded once at construction
 * into a StateFlow for readers. Each change builds a new list, writes it encrypted to a temporary
 * file, moves that over the real file, and only then publishes it. The mutators synchronize on the
 * instance, so their read-then-save steps do not interleave.
 */
package app.calroren.link

import android.content.Context
import android.util.Base64
import android.util.Log
import app.calroren.data.KeyVault
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The pairings this phone holds, in an encrypted file in [Context.getFilesDir].
 */
class PairingStore(context: Context) {

    private val file = File(context.filesDir, FILE_NAME)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val serializer = ListSerializer(Pairing.serializer())

    /**
     * load runs during construction, so file must be declared above; construction therefore does
     * disk reads and decryption.
     */
    private val _pairings = MutableStateFlow(load())
    val pairings: StateFlow<List<Pairing>> = _pairings.asStateFlow()

    fun get(id: String): Pairing? = _pairings.value.firstOrNull { it.id == id }

    fun ofSide(side: PairingSide): List<Pairing> = _pairings.value.filter { it.side == side }

    @Synchronized
    fun add(pairing: Pairing) {
        // Dropping any entry with the same id first makes add an upsert, with the new pairing
        // placed last.
        val next = _pairings.value.filterNot { it.id == pairing.id } + pairing
        save(next)
    }

    @Synchronized
    fun remove(id: String) {
        save(_pairings.value.filterNot { it.id == id })
    }

    /** Replace the pairing with [id] by the result of [transform]; does nothing if there is none. */
    @Synchronized
    fun modify(id: String, transform: (Pairing) -> Pairing) {
        val current = _pairings.value
        if (current.none { it.id == id }) return
        save(current.map { if (it.id == id) transform(it) else it })
    }

    /**
     * Reserve the next sequence number for a share and persist the advanced counter before
     * returning the reserved number.
     */
    @Synchronized
    fun takeSeq(id: String): Long? {
        val pairing = get(id) ?: return null
        val seq = pairing.nextSeq
        // The nested modify re-enters the monitor this method already holds, and the advanced
        // counter is saved before seq is returned.
        modify(id) { it.copy(nextSeq = it.nextSeq + 1) }
        return seq
    }

    private fun load(): List<Pairing> {
        if (!file.exists()) return emptyList()
        return try {
            val plaintext = KeyVault.decrypt(file.readBytes()).toString(Charsets.UTF_8)
            json.decodeFromString(serializer, plaintext)
        } catch (e: Exception) {
            Log.w(TAG, "Could not read pairings", e)
            emptyList()
        }
    }

    private fun save(next: List<Pairing>) {
        val temp = File(file.parentFile, "$FILE_NAME.tmp")
        val encoded = json.encodeToString(serializer, next).toByteArray(Charsets.UTF_8)
        temp.writeBytes(KeyVault.encrypt(encoded))
        // If the rename fails, the bytes are copied over instead.
        if (!temp.renameTo(file)) {
            file.writeBytes(temp.readBytes())
            temp.delete()
        }
        // Published only after the write, so a throwing write leaves the old list visible.
        _pairings.value = next
    }

    companion object {
        private const val TAG = "PairingStore"
        private const val FILE_NAME = "link_pairings.bin"

        /** Base64 of a key, without line breaks. */
        fun encodeKey(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
