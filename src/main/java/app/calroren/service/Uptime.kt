package app.calroren.service

import android.content.Context

/**
 * Counts process starts, so Diagnostics can tell when the phone keeps
 * stopping the app.
 */
object Uptime {
    private const val PREFS = "calroren_uptime"
    private const val KEY_STARTS = "starts"
    private const val DAY = 24 * 60 * 60 * 1000L

    /** Records a start now; only the starts of the last 24 hours are kept. */
    fun noteStart(context: Context) {
        val now = System.currentTimeMillis()
        val kept = recent(context, now) + now
        prefs(context).edit().putString(KEY_STARTS, kept.joinToString(",")).apply()
    }

    /** How many times the app started in the last 24 hours, this start included. */
    fun startsInLastDay(context: Context): Int = recent(context, System.currentTimeMillis()).size

    private fun recent(context: Context, now: Long): List<Long> =
        prefs(context).getString(KEY_STARTS, "").orEmpty()
            .split(',').mapNotNull { it.toLongOrNull() }
            .filter { now - it in 0 until DAY }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
