package app.calroren.core

/**
 * A daily window expressed as minutes since midnight. [contains] understands windows that cross
 * midnight (start > end, e.g. 22:00→06:00).
 */
data class TimeWindow(val startMinute: Int, val endMinute: Int) {
    /** True when [minuteOfDay] falls inside the window. startMinute == endMinute is treated as "never". */
    operator fun contains(minuteOfDay: Int): Boolean = when {
        // Equal bounds mean an empty window, not a full day.
        startMinute == endMinute -> false
        // The end is exclusive: 09:00–17:00 (540–1020) covers minutes 540..1019.
        startMinute < endMinute -> minuteOfDay >= startMinute && minuteOfDay < endMinute
        else -> minuteOfDay >= startMinute || minuteOfDay < endMinute
    }

    companion object {
        /** Render minutes-since-midnight as zero-padded 24-hour "HH:MM". Example: 545 → "09:05". */
        fun format(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)
    }
}
