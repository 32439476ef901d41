package app.calroren.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PaymentDao {
    /** Payments with [from] <= timestamp < [to], newest first. */
    @Query("SELECT * FROM payments WHERE timestamp >= :from AND timestamp < :to ORDER BY timestamp DESC, id DESC")
    fun between(from: Long, to: Long): Flow<List<PaymentEntity>>

    /** Returns the new row id. */
    @Insert
    suspend fun insert(payment: PaymentEntity): Long

    @Query("DELETE FROM payments WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM payments WHERE bankId = :bankId AND timestamp = :timestamp AND amountMinor = :amountMinor")
    suspend fun countAt(bankId: String, timestamp: Long, amountMinor: Long): Int

    /** Payments of the same bank and amount with [from] <= timestamp <= [to]. */
    @Query("SELECT COUNT(*) FROM payments WHERE bankId = :bankId AND amountMinor = :amountMinor AND timestamp BETWEEN :from AND :to")
    suspend fun countBetween(bankId: String, amountMinor: Long, from: Long, to: Long): Int
}
