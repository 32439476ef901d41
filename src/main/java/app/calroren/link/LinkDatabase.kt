package app.calroren.link

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The link's outbox and seen records, in link.db. */
@Database(entities = [OutboxEntity::class, SeenEntity::class], version = 1, exportSchema = false)
abstract class LinkDatabase : RoomDatabase() {
    abstract fun dao(): LinkDao

    companion object {
        fun build(context: Context): LinkDatabase =
            Room.databaseBuilder(context.applicationContext, LinkDatabase::class.java, "link.db").build()
    }
}
