package app.calroren.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A stored payment. [sender] and [rawText] hold [DataCipher] output; [PaymentRepository] decrypts
 * them on read.
 */
@Entity(tableName = "payments", indices = [Index("timestamp")])
data class PaymentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bankId: String,
    val bankName: String,
    val amountMinor: Long,
    val currency: String,
    val sender: String?,
    val rawText: String,
    /** When the payment arrived, in epoch milliseconds. */
    val timestamp: Long,
    /** False when the payment was stored but muted. */
    val announced: Boolean,
)
