package app.calroren.service

import android.content.Context
import android.util.Log

import java.text.DateFormat
import java.util.Date

/**
 * Keeps the last failure, so Diagnostics can show it after the fact, even
 * after a crash took the process down.
 */
object ErrorLog {
    private const val TAG = "ErrorLog"
    private const val PREFS = "calroren_errors"
    private const val KEY_LAST = "last"

    /** Records uncaught failures, then hands them on to the handler that was there before. */
    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, t ->
            // Recording must never stop the previous handler from running.
            runCatching { record(app, "uncaught on ${thread.name}", t) }
            previous?.uncaughtException(thread, t)
        }
    }

    /** Logs [t] and keeps it, with the time and [what] was being done, as the last error. */
    fun record(context: Context, what: String, t: Throwable) {
        Log.e(TAG, "Failed $what", t)
        val at = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date())
        val text = "$at, $what: ${t.javaClass.simpleName}${t.message?.let { ": $it" } ?: ""}"
        // commit, not apply: after an uncaught failure the process ends right after this.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST, text).commit()
    }

    /** The last recorded error as one line, or null when none was recorded. */
    fun last(context: Context): String? =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST, null)
}
