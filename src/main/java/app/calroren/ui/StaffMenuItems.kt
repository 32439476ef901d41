/*
 * Builds the staff menu as tappable rows, and each row hands its CounterDest to onOpen instead of
 * navigating itself. Subtitles come from the shared StaffMenuState, and dividers sit only between
 * rows. The support row comes last and appears only when the edition has a site URL.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Pin
import androidx.compose.runtime.Composable

import app.calroren.Edition

internal class StaffMenuItems(
    private val state: StaffMenuState,
    private val onOpen: (CounterDest) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        ListRow(
            title = "Today's payments",
            subtitle = state.paymentsInfo,
            leading = Icons.AutoMirrored.Filled.ReceiptLong,
            onClick = { onOpen(CounterDest.PAYMENTS) },
        )
        RowDivider()
        // The subtitle follows the pairing flag: a paired link shows "Owner phone · paired", and
        // an unpaired one shows "Not paired yet".
        ListRow(
            title = "Connection",
            subtitle = if (state.link.paired) "Owner phone \u00b7 paired" else "Not paired yet",
            leading = Icons.Filled.Link,
            onClick = { onOpen(CounterDest.CONNECTION) },
        )
        RowDivider()
        ListRow(
            title = "Voice and volume",
            subtitle = state.voiceInfo,
            leading = Icons.AutoMirrored.Filled.VolumeUp,
            onClick = { onOpen(CounterDest.VOICE) },
        )
        RowDivider()
        // This row passes no subtitle, unlike the rows above it.
        ListRow(
            title = "Change PIN",
            leading = Icons.Filled.Pin,
            onClick = { onOpen(CounterDest.CHANGE_PIN) },
        )
        // An empty siteUrl hides the support row and its divider together.
        if (Edition.siteUrl.isNotEmpty()) {
            RowDivider()
            SupportRow(state.supportUnread) { onOpen(CounterDest.SUPPORT) }
        }
    }
}
