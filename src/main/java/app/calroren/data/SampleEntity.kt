package app.calroren.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored notification payload together with what the parser made of it.
 */
@Entity(tableName = "samples")
data class SampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val packageName: String,
    val text: String,
    /** What the parser returned. */
    val outcome: String,
)
