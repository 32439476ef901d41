package app.calroren.core

import kotlin.math.abs

/**
 * Suppresses duplicate payment announcements.
 *
 * One bank transaction may be seen more than once, e.g. as a forwarded SMS
 * and as the bank app's own notification.
 *
 * A payment is a duplicate of a recently-seen, equivalent payment if they share
 * a [PaymentEvent.dedupeKey] and their timestamps are within [windowMillis].
 */
class Deduper(private val windowMillis: Long = 3_000) {

    // Insertion-ordered, bounded so a long-running service can't grow forever.
    private val lastAt = LinkedHashMap<String, Long>()

    /**
     * @return true if this payment should be SUPPRESSED as a duplicate.
     *         false means announce it (and it is recorded as seen).
     */
    @Synchronized
    fun seen(event: PaymentEvent): Boolean {
        val key = event.dedupeKey
        val prev = lastAt[key]
        // abs() also catches a copy stamped earlier but arriving later. With the 3000 ms default,
        // stamps 10000 and 12500 are duplicates, but 10000 and 13100 are not.
        if (prev != null && abs(event.timestamp - prev) <= windowMillis) {
            // A suppressed copy leaves the stored time unchanged.
            return true
        }
        // Refresh recency (move to end) and record.
        lastAt.remove(key)
        lastAt[key] = event.timestamp
        while (lastAt.size > MAX_ENTRIES) {
            // The first key is the oldest recorded, so it is evicted once 500 are exceeded.
            lastAt.remove(lastAt.keys.first())
        }
        return false
    }

    private companion object {
        const val MAX_ENTRIES = 500
    }
}
