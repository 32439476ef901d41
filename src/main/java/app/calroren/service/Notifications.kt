package app.calroren.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * The app's own notifications. Ids: 1 the ongoing "listening" one of
 * [KeepAliveService], 2 alerts, 3 the subscription, 4 support replies.
 */
object Notifications {
    private const val LISTENING = "listening"
    private const val ALERTS = "alerts"
    private const val SUPPORT = "support"

    private const val ALERT_ID = 2
    internal const val SUPPORT_ID = 4

    /** Creating a channel that exists already changes nothing, so this runs on every start. */
    fun createChannels(context: Context) {
        manager(context).createNotificationChannels(
            listOf(
                NotificationChannel(LISTENING, "Listening for payments", NotificationManager.IMPORTANCE_LOW)
                    .apply { setShowBadge(false) },
                NotificationChannel(ALERTS, "Problems and warnings", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(SUPPORT, "Replies from EasyPOS", NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
    }

    /** The ongoing notification of the keep-alive service (id 1), showing [text]. */
    fun listening(context: Context, text: String): Notification =
        Notification.Builder(context, LISTENING)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Listening for payments")
            .setContentText(text)
            .setContentIntent(openApp(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build()

    /** Shows a warning; a later alert with the same [id] replaces it. */
    fun alert(context: Context, title: String, text: String, id: Int = ALERT_ID) {
        notify(
            context, id,
            Notification.Builder(context, ALERTS)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                // The keep-alive service re-posts its alerts every minute: sound only the first.
                .setOnlyAlertOnce(true)
                .build(),
        )
    }

    /** Removes the alert shown by [alert] without an id. */
    fun clearAlert(context: Context) = clear(context, ALERT_ID)

    fun clear(context: Context, id: Int) {
        manager(context).cancel(id)
    }

    /** A new reply from EasyPOS support (id 4). */
    fun supportReply(context: Context, text: String) {
        notify(
            context, SUPPORT_ID,
            Notification.Builder(context, SUPPORT)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("New reply from EasyPOS")
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                .build(),
        )
    }

    // Without the permission (Android 13+) nothing shows; Health reports that.
    private fun notify(context: Context, id: Int, notification: Notification) =
        manager(context).notify(id, notification)

    private fun manager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun openApp(context: Context): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        return PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
