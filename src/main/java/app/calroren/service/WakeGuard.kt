package app.calroren.service

import android.content.Context
import android.os.PowerManager

/** Keeps the CPU awake for a short while, e.g. while a payment is processed and spoken. */
object WakeGuard {
    private const val TAG = "calroren:wake"

    /** Holds a partial wake lock that releases itself after [ms]. */
    fun hold(context: Context, ms: Long) {
        val power = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A lock of its own per hold, so a short hold never cuts a longer one short.
        power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG).acquire(ms)
    }
}
