/*
 * Each public function builds one system-settings intent and passes it to a shared launcher that
 * adds FLAG_ACTIVITY_NEW_TASK and turns ActivityNotFoundException into false. batteryUnrestricted
 * alone returns nothing, trying a second intent when the first fails.
 */
package app.calroren.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Opens system settings screens; launches report whether an activity was found. */
object SystemScreens {
    fun notificationAccess(context: Context): Boolean = launch(
        context,
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
    )

    fun batteryUnrestricted(context: Context) {
        // Direct dialog first; if it can't be launched, fall back to the generic battery settings.
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // Only a false result from the direct request opens the generic list, and the fallback's
        // own result is not reported.
        if (!launch(context, direct)) {
            launch(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }

    fun appInfo(context: Context): Boolean = launch(
        context,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
    )

    /** This app's notification settings. */
    fun appNotifications(context: Context): Boolean {
        // Here the package goes in an extra, not in a package: URI as in appInfo.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        return launch(context, intent)
    }

    fun ttsSettings(context: Context): Boolean = launch(context, Intent("com.android.settings.TTS_SETTINGS"))

    fun soundSettings(context: Context): Boolean = launch(context, Intent(Settings.ACTION_SOUND_SETTINGS))

    private fun launch(context: Context, intent: Intent): Boolean = try {
        // NEW_TASK lets a non-Activity context start the screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught; other exceptions from startActivity reach the
        // caller.
        false
    }
}
