package app.calroren.data

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Keeps the set of processed notification keys so the same notification isn't handled twice.
 * Stored as a plain text file, one "key timestamp" pair per line.
 */
class SeenNotifications(context: Context) {

    private val file = File(context.filesDir, "seen_notifications.txt")

    /** key -> last seen timestamp (ms). */
    fun load(): Map<String, Long> = try {
        if (!file.exists()) emptyMap()
        else file.readLines().mapNotNull { line ->
            val parts = line.split(' ')
            val ts = parts.getOrNull(1)?.toLongOrNull()
            // Lines without exactly one space are dropped. For repeated keys, toMap keeps the last
            // line.
            if (parts.size == 2 && ts != null) parts[0] to ts else null
        }.toMap()
    } catch (e: Exception) {
        Log.w(TAG, "Could not read handled notifications", e)
        // Any read failure returns an empty map, so earlier notifications may be handled again.
        emptyMap()
    }

    /**
     * Saves share one temp file name, so they must not overlap.
     */
    @Synchronized
    fun save(entries: Map<String, Long>) {
        try {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(entries.entries.joinToString("\n") { "${it.key} ${it.value}" })
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        } catch (e: Exception) {
            // Write failures are only logged. The previous file, if any, stays.
            Log.w(TAG, "Could not save handled notifications", e)
        }
    }

    private companion object { const val TAG = "SeenNotifications" }
}
