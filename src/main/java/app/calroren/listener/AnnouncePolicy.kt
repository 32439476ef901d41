package app.calroren.listener

import app.calroren.data.AppSettings
import java.util.Calendar

/** Decides whether a parsed amount should be spoken. */
object AnnouncePolicy {

    /** Returns a human-readable mute reason, or null to announce. */
    fun muteReason(amountMinor: Long, s: AppSettings): String? {
        // The minimum is checked first, so its reason wins even during quiet hours.
        if (amountMinor < s.minAmountMinor) return "below minimum amount"
        if (s.quietHoursEnabled) {
            val now = Calendar.getInstance()
            // Minutes since local midnight, 0 to 1439; 22:30 gives 22*60+30 = 1350.
            val minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            if (minuteOfDay in s.quietHours) return "quiet hours"
        }
        return null
    }
}
