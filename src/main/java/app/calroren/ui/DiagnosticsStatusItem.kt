/*
 * Renders a diagnostics block: a last-seen hint from the latest bank notification time, a
 * disconnect warning, the start count and any last error, with warnings in the theme's error
 * color.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.calroren.data.Status

// Listener state, restart count and last error; more than three starts a day is flagged as an error.
@Composable
internal fun LazyItemScope.DiagnosticsStatusItem(
    statusState: State<Status?>,
    starts: Int,
    lastError: String?,
) {
    // Reading value here makes this block recompose whenever the status state changes.
    val status: Status? = statusState.value
    Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Hint(lastSeenText(status?.lastBankNotificationAt ?: 0L))
        // Shown only while the disconnect time is later than the connect time: connected at 100
        // and disconnected at 200 shows it, and a reconnect at 300 hides it.
        if (status != null && status.listenerDisconnectedAt > status.listenerConnectedAt) {
            Text("Listener disconnected: ${formatTime(status.listenerDisconnectedAt)}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // One start reads "time" while zero or two read "times"; four or more add the Keep running
        // advice in the error color.
        Text(
            "App started $starts time${if (starts == 1) "" else "s"} in the last 24 hours" +
                (if (starts > 3) ": the phone keeps stopping it. See Settings → Keep running." else "."),
            color = if (starts > 3) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (lastError != null) Text("Last error: $lastError", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
