package app.calroren.link

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Outgoing message queued for a pairing. */
@Entity(tableName = "outbox")
data class OutboxEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0,
    val pairingId: String, val body: String, val createdAt: Long)
