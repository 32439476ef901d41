package app.calroren.core.link

import java.util.Base64

/**
 * Reassembles sender-logo chunks back into the original bytes.
 * add() returns the bytes once a logo is complete and integrity-checked (SHA-256),
 * otherwise null. Out-of-range, mismatched or corrupt input yields null.
 */
class LogoAssembler {
    private var currentId: String? = null
    private var parts: Array<String?> = emptyArray()
    private var hash: String = ""

    @Synchronized
    fun add(chunk: LogoChunk): ByteArray? {
        if (chunk.total !in 1..LogoChunks.MAX_CHUNKS || chunk.index !in 0 until chunk.total) return null

        // A chunk whose id, total or checksum differs from the logo in progress discards the parts
        // collected so far and starts collecting from that chunk.
        if (chunk.id != currentId || chunk.total != parts.size || chunk.sha256 != hash) {
            currentId = chunk.id
            parts = arrayOfNulls(chunk.total)
            hash = chunk.sha256
        }
        parts[chunk.index] = chunk.data

        if (parts.any { it == null }) return null

        val bytes = try {
            Base64.getDecoder().let { decoder ->
                parts.fold(ByteArray(0)) { acc, p -> acc + decoder.decode(p) }
            }
        } catch (e: IllegalArgumentException) {
            null
        }
        // State is cleared even when decoding fails, so the next chunk starts a new logo.
        currentId = null
        parts = emptyArray()
        return bytes?.takeIf { it.size <= LogoChunks.MAX_BYTES && LogoChunks.sha256(it) == hash }
    }
}
