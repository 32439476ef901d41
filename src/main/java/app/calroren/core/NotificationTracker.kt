package app.calroren.core

import java.security.MessageDigest

/**
 * Remembers which readings (text items) of which posted notification have been handled, so a
 * notification re-posted or found again by a scan is not handled twice.
 *
 * A reading is identified by the notification's key and package, its post time and the item's
 * text. Stored keys are hashes joined by '/', so they never hold a space (the saved form is one
 * "key timestamp" pair per line). Not thread-safe: the one processing coroutine owns it.
 */
class NotificationTracker {

    /** Stored key -> when it was marked (ms), oldest first. */
    private val seen = LinkedHashMap<String, Long>()
    private var dirty = false

    /** Replaces what is remembered with a saved [export]. */
    fun restore(entries: Map<String, Long>) {
        seen.clear()
        entries.entries.sortedBy { it.value }.forEach { seen[it.key] = it.value }
        trim()
        dirty = false
    }

    /** What to save: stored key -> time marked. */
    fun export(): Map<String, Long> = LinkedHashMap(seen)

    /** True once after any change since the last call. */
    fun takeDirty(): Boolean {
        val was = dirty
        dirty = false
        return was
    }

    /**
     * The [items] of this post not handled before, in order; they are marked as handled now.
     * An item repeated within [items] counts once.
     */
    fun fresh(key: String, packageName: String, postedWhen: Long, items: List<String>): List<String> {
        val now = System.currentTimeMillis()
        val prefix = postPrefix(key, packageName)
        val out = mutableListOf<String>()
        for (item in items) {
            val k = entryKey(prefix, postedWhen, item)
            if (k in seen) continue
            seen[k] = now
            dirty = true
            out += item
        }
        trim()
        return out
    }

    /** Unmarks [items] of this post, so they are handled again when seen again. */
    fun forget(key: String, packageName: String, postedWhen: Long, items: List<String>) {
        val prefix = postPrefix(key, packageName)
        for (item in items) {
            if (seen.remove(entryKey(prefix, postedWhen, item)) != null) dirty = true
        }
    }

    /** The notification with [key] was removed: forget every reading of it. */
    fun removed(key: String) {
        val marker = "/" + hash(key) + "/"
        if (seen.keys.removeAll { it.contains(marker) }) dirty = true
    }

    /** Oldest entries go first once more than [MAX_ENTRIES] are kept. */
    private fun trim() {
        while (seen.size > MAX_ENTRIES) {
            seen.remove(seen.keys.first())
            dirty = true
        }
    }

    private fun postPrefix(key: String, packageName: String) = hash(packageName) + "/" + hash(key) + "/"

    private fun entryKey(prefix: String, postedWhen: Long, item: String) = prefix + postedWhen + "/" + hash(item)

    private companion object {
        const val MAX_ENTRIES = 2_000

        /** First 16 hex digits of the SHA-256 of [s]. */
        fun hash(s: String): String =
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
                .take(8).joinToString("") { "%02x".format(it) }
    }
}
