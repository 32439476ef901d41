/*
 * Draws the header of the PIN screen: a lock mark and title, then one status line that shows a
 * lockout countdown, the last error or the reason, in that order of priority, and finally a fixed
 * note about payments while locked.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Header of the PIN entry: lock mark, title, and the lockout countdown, error or reason text. */
@Composable
internal fun ColumnScope.PinEntryContent(
    secondsLeft: Long,
    reason: String,
    error: String?,
) {
    AppMark(Icons.Filled.Lock)
    Spacer(Modifier.height(20.dp))
    Text("Enter PIN", style = MaterialTheme.typography.headlineSmall)
    // The countdown wins over any error while the lockout still runs; zero or negative seconds
    // fall through to the error or reason.
    val text =
        if (secondsLeft > 0) {
            val mins = secondsLeft / 60
            // Seconds are padded to two digits, so 125 seconds left reads "2:05".
            val secs = (secondsLeft % 60).toString().padStart(2, '0')
            "Too many wrong PINs. Try again in $mins:$secs."
        } else {
            // An error replaces the reason until the caller clears it to null.
            error ?: reason
        }
    // The line turns error-coloured for both an error and a running lockout.
    Text(
        text,
        modifier = Modifier.padding(start = 32.dp, top = 8.dp, end = 32.dp),
        color = if (error != null || secondsLeft > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        "Payments are still announced while the app is locked.",
        modifier = Modifier.padding(start = 32.dp, top = 4.dp, end = 32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}
