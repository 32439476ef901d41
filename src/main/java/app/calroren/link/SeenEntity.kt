package app.calroren.link

import androidx.room.Entity

/** A share sequence number of a pairing seen before, with the time it was seen. */
@Entity(tableName = "seen", primaryKeys = ["pairingId", "seq"])
data class SeenEntity(
    val pairingId: String,
    val seq: Long,
    val at: Long,
)
