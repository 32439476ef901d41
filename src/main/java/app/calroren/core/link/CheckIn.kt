package app.calroren.core.link

/**
 * The paired phone's check-in cadence: choices in minutes, values in milliseconds, always
 * clamped to [1 min, 1 h] through [clamp].
 */
object CheckIn {
    /** The default check-in cadence. */
    const val DEFAULT_MS = 60_000L
    /**
     * Every cadence in CHOICES_MINUTES already lies within these bounds.
     */
    private const val MIN_MS = 60_000L
    private const val MAX_MS = 3_600_000L

    /** Check-in interval choices, in minutes. */
    val CHOICES_MINUTES = listOf(1, 5, 10, 15, 30, 60)

    /** Keeps a cadence within [MIN_MS, MAX_MS]. */
    fun clamp(intervalMs: Long): Long = intervalMs.coerceIn(MIN_MS, MAX_MS)

    /** The silence allowed for the cadence in [status]; without a status the default cadence is used. */
    fun silentAfterMs(status: OwnerStatus?): Long = silentAfterMs(status?.checkInEveryMs ?: DEFAULT_MS)

    /**
     * The silence allowed before the phone counts as silent: the clamped cadence plus the larger
     * of four minutes and the cadence itself.
     */
    fun silentAfterMs(intervalMs: Long): Long {
        val interval = clamp(intervalMs)
        // Examples: 1 min → 1 + 4 = 5 min; 10 min → 20 min; 1 h → 2 h.
        return interval + maxOf(4 * DEFAULT_MS, interval)
    }

    /** How many check-ins a day this cadence sends. */
    fun messagesPerDay(intervalMs: Long): Long = 86_400_000L / clamp(intervalMs)

    /** A cadence in words, e.g. "every 5 minutes". */
    fun describe(intervalMs: Long): String {
        // Clamped minutes are 1..60; partial minutes truncate, so 90 s reads "every minute".
        val minutes = clamp(intervalMs) / 60_000L
        return when (minutes) {
            1L -> "every minute"; 60L -> "every hour"
            else -> "every $minutes minutes"
        }
    }

    /** A silence threshold in human units (minutes → hours → both), never raw milliseconds. */
    fun describeDuration(ms: Long): String {
        val minutes = ms / 60_000L
        return when {
            // Whole hours: 120 → "2 hours"; 90 falls through to "1 h 30 min".
            minutes % 60 == 0L && minutes >= 60 -> if (minutes == 60L) "1 hour" else "${minutes / 60} hours"
            minutes > 60 -> "${minutes / 60} h ${minutes % 60} min"
            // Under a minute truncates to 0 and reads "0 minutes".
            minutes == 1L -> "1 minute"
            else -> "$minutes minutes"
        }
    }
}
