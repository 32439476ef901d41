package app.calroren.service

import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat

import app.calroren.listener.PaymentListenerService

/** What on this phone stands between a bank notification and an announcement. */
data class Health(
    val notificationAccess: Boolean,
    /** The notification listener is connected right now. */
    val readerRunning: Boolean,
    val batteryUnrestricted: Boolean,
    val canPostNotifications: Boolean,
    /** The alarm stream's volume, 0..1; announcements play on it. */
    val alarmVolume: Float,
) {
    companion object {
        fun check(context: Context): Health {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            return Health(
                notificationAccess = hasNotificationAccess(context),
                readerRunning = PaymentListenerService.connected,
                batteryUnrestricted = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .isIgnoringBatteryOptimizations(context.packageName),
                canPostNotifications = NotificationManagerCompat.from(context).areNotificationsEnabled(),
                alarmVolume = if (max > 0) audio.getStreamVolume(AudioManager.STREAM_ALARM).toFloat() / max else 0f,
            )
        }

        /** The user has granted this app notification access. */
        fun hasNotificationAccess(context: Context): Boolean =
            context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
    }
}
