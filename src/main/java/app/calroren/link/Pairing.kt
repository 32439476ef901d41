package app.calroren.link

import android.util.Base64
import app.calroren.core.link.OwnerStatus
import kotlinx.serialization.Serializable

/** Which end of a link this phone is: the OWNER sends, the COUNTER receives. */
enum class PairingSide { OWNER, COUNTER }

/**
 * One link to a paired phone, as kept by [PairingStore]. Both ends hold the same [topic] and
 * AES [key] (Base64, see [PairingStore.encodeKey]).
 *
 *  - [nextSeq]: the next sequence number this phone sends on the link.
 *  - [lastEventId]: the last relay event handled; receiving resumes after it.
 *  - [lastHeartbeatAt], [ownerStatus]: when the owner phone was last heard, and what it said.
 *  - [lastSentAt], [lastError]: the last message the relay accepted, and the last failure.
 */
@Serializable
data class Pairing(
    val id: String,
    val side: PairingSide,
    val peerName: String,
    val server: String,
    val token: String? = null,
    val topic: String,
    val key: String,
    val createdAt: Long,
    val nextSeq: Long = 0,
    val lastEventId: String? = null,
    val lastHeartbeatAt: Long = 0,
    val ownerStatus: OwnerStatus? = null,
    val lastSentAt: Long = 0,
    val lastError: String? = null,
) {
    /** The AES key decoded from [key]; a fresh copy on each read. */
    val keyBytes: ByteArray get() = Base64.decode(key, Base64.NO_WRAP)
}
