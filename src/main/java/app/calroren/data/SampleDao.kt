/*
 * Room queries for the samples table: a live flow of stored samples, newest first; inserts; and
 * deletes that clear everything, drop rows by age, or keep only the 500 newest.
 */
package app.calroren.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SampleDao {
    /** Newest first. */
    @Query("SELECT * FROM samples ORDER BY timestamp DESC")
    fun recent(): Flow<List<SampleEntity>>

    /**
     * REPLACE overwrites a row with the same id, while the default id of 0 lets Room generate a
     * new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(sample: SampleEntity)

    @Query("DELETE FROM samples")
    suspend fun clear()

    /** Deletes samples older than [before]. */
    @Query("DELETE FROM samples WHERE timestamp < :before")
    suspend fun deleteBefore(before: Long)

    /** Caps the number of stored samples. */
    @Query("DELETE FROM samples WHERE id NOT IN (SELECT id FROM samples ORDER BY timestamp DESC LIMIT 500)")
    suspend fun trim()
}
