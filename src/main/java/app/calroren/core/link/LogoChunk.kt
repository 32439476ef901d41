package app.calroren.core.link

import kotlinx.serialization.Serializable

/**
 * One wire chunk of a sender logo. `index` is 0 based, `total` is the part count, and
 * `sha256` is the checksum of the original (reassembled) bytes.
 */
@Serializable
data class LogoChunk(
    val id: String,
    val index: Int,
    val total: Int,
    val sha256: String = "",
    val data: String = ""
)
