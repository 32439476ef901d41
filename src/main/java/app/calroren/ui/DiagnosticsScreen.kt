/*
 * Gathers what the diagnostics screen shows and passes it on. DiagnosticsScreen reads health, the
 * stored status, the recorded notification samples, the count of app starts in the last day and
 * the last logged error, then hands them all to DiagnosticsScreenContent and invokes the
 * composable it returns. DiagnosticsActions builds a plain-text report from the same values and
 * shares it through the system chooser. DiagnosticsHeader lists the permission, battery and volume
 * lines, each with a Fix button while that line fails. The clear-samples dialog here is driven by
 * confirmClear, which is also passed to the content.
 */
package app.calroren.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import app.calroren.Edition
import app.calroren.data.AppSettings
import app.calroren.data.Status
import app.calroren.graph
import app.calroren.link.PairingSide
import app.calroren.service.ErrorLog
import app.calroren.service.Health
import app.calroren.service.Uptime

/**
 * What this phone is doing, for support: health, listener status, bank apps, notification
 * samples. Reads everything here and hands it to [DiagnosticsScreenContent].
 */
@Composable
fun DiagnosticsScreen(settings: AppSettings, onBack: () -> Unit) {
    val context = LocalContext.current
    val g = context.graph
    val scope = rememberCoroutineScope()
    val health = rememberHealth()
    // Collected with null as the first value, so until the status loads, connectedAt falls back to
    // 0 and the header shows plain "Running".
    val status = g.settings.status.collectAsStateWithLifecycle(null)
    // The flow is remembered so recomposition keeps one collection instead of asking for a new
    // flow each time; the list is empty until the first emission.
    val samples = remember { g.payments.recentSamples() }.collectAsStateWithLifecycle(emptyList())
    // Read once when the screen opens.
    val starts = remember { Uptime.startsInLastDay(context) }
    // Read once, like starts; when it is null, the report leaves out its "Last error" line.
    val lastError = remember { ErrorLog.last(context) }
    // True while the clear-samples confirmation is showing.
    val confirmClear = remember { mutableStateOf(false) }

    // The trailing call invokes the composable that DiagnosticsScreenContent returns.
    DiagnosticsScreenContent(
        onBack, health, settings, status, context, status.value?.listenerConnectedAt ?: 0L,
        scope, g, samples, starts, lastError, confirmClear,
    )()

    if (confirmClear.value) {
        // Confirming runs ClearSamplesAction in the screen's scope; dismissing sets confirmClear
        // back to false.
        ConfirmDialog(
            "Clear all samples?",
            "The recorded bank notifications are deleted from this phone.",
            "Clear",
            { scope.launch(block = ClearSamplesAction(g)) },
            { confirmClear.value = false },
        )
    }
}

/** The top bar and the button that shares a plain-text report of this screen. */
@Composable
internal fun LazyItemScope.DiagnosticsActions(
    onBack: () -> Unit,
    health: Health,
    settings: AppSettings,
    status: State<Status?>,
    context: Context,
    starts: Int,
    lastError: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TopBar("Diagnostics", onBack)
        AppButton(
            "Share report",
            {
                // Pairings are counted when the button is tapped, not when the screen is composed,
                // so the report has the counts at that moment.
                val pairings = context.graph.pairings
                val report = buildString {
                    appendLine(
                        diagnostics(
                            settings, health,
                            pairings.ofSide(PairingSide.OWNER).size,
                            pairings.ofSide(PairingSide.COUNTER).size,
                        ),
                    )
                    // Falls back to 0 when the status is not loaded or holds no bank notification
                    // time.
                    appendLine(lastSeenText(status.value?.lastBankNotificationAt ?: 0L))
                    // This is the count read when the screen opened, not when the report is
                    // shared.
                    appendLine("App starts in the last 24 hours: $starts")
                    if (lastError != null) appendLine("Last error: $lastError")
                }
                // ACTION_SEND with text/plain carries the report as text, and the chooser lets the
                // owner pick where it goes.
                val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report)
                context.startActivity(Intent.createChooser(intent, "Share diagnostics"))
            },
            style = ButtonStyle.Secondary,
            icon = Icons.Filled.Share,
        )
    }
}

/**
 * What stands between a bank notification and an announcement, each with a way to fix it. The
 * counter edition reads no bank notifications, so it skips those two lines.
 */
@Composable
internal fun LazyItemScope.DiagnosticsHeader(health: Health, context: Context, connectedAt: Long) {
    SectionCard {
        // On the counter edition, both notification lines and the divider after them are skipped,
        // so the battery line comes first with no divider above it.
        if (!Edition.isCounter) {
            StatusLine(
                health.notificationAccess, "Notification access",
                if (health.notificationAccess) "Allowed" else "Needed to read bank notifications",
                fixAction(!health.notificationAccess) { SystemScreens.notificationAccess(context) },
            )
            RowDivider()
            StatusLine(
                health.readerRunning, "Notification reader",
                when {
                    !health.readerRunning -> "Not running"
                    // A connection time of 0 means none is known, and the line then reads plain
                    // "Running".
                    connectedAt > 0 -> "Running since ${formatTime(connectedAt)}"
                    else -> "Running"
                },
            )
            RowDivider()
        }
        StatusLine(
            health.batteryUnrestricted, "Battery",
            if (health.batteryUnrestricted) "Unrestricted" else "Restricted: the phone may stop the app",
            fixAction(!health.batteryUnrestricted) { SystemScreens.batteryUnrestricted(context) },
        )
        RowDivider()
        StatusLine(
            health.canPostNotifications, "App notifications",
            if (health.canPostNotifications) "Allowed" else "Off: warnings can't be shown",
            fixAction(!health.canPostNotifications) { SystemScreens.appNotifications(context) },
        )
        RowDivider()
        // The volume is shown as a percent of a 0 to 1 fraction, truncated: 0.357 shows "35%". The
        // line fails, and Fix appears, only at 0 or below.
        StatusLine(
            health.alarmVolume > 0f, "Alarm volume",
            "${(health.alarmVolume * 100).toInt()}%",
            fixAction(health.alarmVolume <= 0f) { SystemScreens.soundSettings(context) },
        )
    }
}

/** A "Fix" button for a [StatusLine], or none when [needed] is false. */
private fun fixAction(needed: Boolean, open: () -> Unit): (@Composable () -> Unit)? =
    if (needed) { { AppButton("Fix", open, style = ButtonStyle.Quiet) } } else null

/** The items of the diagnostics list that take nothing from the screen. */
internal object DiagnosticsScreenComposables {
    /**
     * Each item is one lambda held by the object, so the same instance is used wherever the list
     * places it.
     */
    val bankAppsTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Bank apps") }

    val bankAppsHint: @Composable LazyItemScope.() -> Unit = {
        Hint(
            "A bank app is trusted by its signature the first time it posts. A different " +
                "signature later is refused.",
            Modifier.padding(horizontal = 4.dp),
        )
    }

    val noSamplesHint: @Composable LazyItemScope.() -> Unit = {
        Hint(
            "No samples yet. Turn on recording, then wait for a bank notification.",
            Modifier.padding(horizontal = 4.dp),
        )
    }
}
