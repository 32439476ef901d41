package app.calroren.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import app.calroren.Edition
import app.calroren.core.link.CheckIn
import app.calroren.data.AppSettings
import app.calroren.graph

/**
 * How often this phone checks in with its counters, and the connection to the EasyPOS relay
 * those check-ins travel through.
 */
@Composable
fun CheckInsRoute(settings: AppSettings, onBack: () -> Unit) {
    val graph = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    val every = CheckIn.clamp(settings.checkInEveryMs)

    Page {
        TopBar("Check-ins", onBack)
        Hint(
            "This phone tells your counters it's still working. A counter warns when the " +
                "check-ins stop.",
            Modifier.padding(horizontal = 4.dp),
        )

        // Before a relay key is saved the join form shows; afterwards the card says where the
        // shop is connected.
        if (Edition.siteUrl.isNotEmpty() && settings.relayToken.isNotBlank()) {
            JoinRelayCard(settings)
        } else {
            AutoJoinSection(settings)
        }

        SectionTitle("Minutes between check-ins")
        SectionCard(contentPadding = PaddingValues(16.dp)) {
            SegmentedChoice(
                CheckIn.CHOICES_MINUTES.map { minutes -> minutes to "$minutes" },
                (every / 60_000L).toInt(),
                { minutes ->
                    scope.launch { updateCheckInsSettings(graph) { copy(checkInEveryMs = minutes * 60_000L) } }
                },
            )
        }
        Hint(
            "Checks in ${CheckIn.describe(every)} (${CheckIn.messagesPerDay(every)} messages a day). " +
                "Counters warn after ${CheckIn.describeDuration(CheckIn.silentAfterMs(every))} without one.",
            Modifier.padding(horizontal = 4.dp),
        )
    }
}
