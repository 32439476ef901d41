package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.calroren.data.AppSettings

/** Shown when the shop has to be connected first: join the relay, then go on to scan the counter. */
@Composable
internal fun ColumnScope.PairCounterJoinContent(
    settings: AppSettings,
    launchScan: () -> Unit,
    joinFirst: MutableState<Boolean>,
) {
    TopBar(
        title = "Connect first",
        onBack = { joinFirst.value = false },
    )
    Heading(
        title = "Your shop",
        subtitle = "Connect this shop to EasyPOS first, so your counters can get payments. Then you scan the counter.",
    )
    // Only a successful join clears joinFirst and opens the scanner; Back only clears the flag and
    // does not scan.
    JoinRelayCard(
        settings = settings,
        onJoined = {
            joinFirst.value = false
            launchScan()
        },
    )
}
