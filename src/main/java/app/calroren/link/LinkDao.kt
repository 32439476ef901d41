package app.calroren.link

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The outbox of messages waiting for the relay, and the sequence numbers already handled. */
@Dao
interface LinkDao {
    @Insert
    suspend fun enqueue(message: OutboxEntity): Long

    /** Oldest first, so each pairing's messages go out in order. */
    @Query("SELECT * FROM outbox ORDER BY id")
    suspend fun outbox(): List<OutboxEntity>

    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun deleteOutbox(id: Long)

    @Query("DELETE FROM outbox WHERE pairingId = :pairingId")
    suspend fun deleteOutboxFor(pairingId: String)

    /** Returns the new row id, or -1 when this pairing's seq is already recorded. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun markSeen(seen: SeenEntity): Long

    @Query("DELETE FROM seen WHERE pairingId = :pairingId AND seq = :seq")
    suspend fun unmarkSeen(pairingId: String, seq: Long)

    @Query("DELETE FROM seen WHERE at < :before")
    suspend fun forgetSeenBefore(before: Long)

    @Query("DELETE FROM seen WHERE pairingId = :pairingId")
    suspend fun deleteSeenFor(pairingId: String)
}
