package app.calroren.core.link

import java.security.MessageDigest
import java.util.Base64

/** Slices a logo image into relay-sized chunks. */
object LogoChunks {
    const val CHUNK_BYTES = 1800
    const val MAX_BYTES = 48 * 1024
    const val MAX_CHUNKS = 28    // 48KB / 1800B, rounded up

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun split(image: ByteArray, id: String): List<LogoChunk> {
        require(image.isNotEmpty() && image.size <= MAX_BYTES) { "Logo must be at most 48 KB" }
        val digest = sha256(image)
        val parts = image.toList().chunked(CHUNK_BYTES) { it.toByteArray() }
        val encoder = Base64.getEncoder()
        return parts.mapIndexed { i, bytes ->
            LogoChunk(id, i, parts.size, digest, encoder.encodeToString(bytes))
        }
    }

    /** The marker sent to clear a logo. */
    fun removal(id: String) = LogoChunk(id, 0, 0)
}
