package app.calroren.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import app.calroren.data.AppSettings
import app.calroren.graph

/**
 * What to announce: one switch per bank of the current rules, and the warning when no payments
 * arrive during opening hours.
 */
@Composable
fun AnnounceRoute(settings: AppSettings, onBack: () -> Unit) {
    val graph = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    val rules by graph.rules.state.collectAsStateWithLifecycle()
    // A rule set read from SMS names the app rule set it stands in for, so the two are never on
    // together.
    val banks = remember(rules) {
        rules.rules.banks.map { bank ->
            BankOption(
                id = bank.id,
                name = bank.name,
                detail = if (bank.packages.isEmpty() || bank.smsFor != null) "Read from the bank's SMS" else null,
                replaces = bank.smsFor,
            )
        }
    }
    val onUpdate: ((AppSettings) -> AppSettings) -> Unit =
        { transform -> scope.launch { updateAnnounceSettings(graph) { transform(this) } } }

    Page {
        TopBar("What to announce", onBack)

        SectionTitle("Banks to read")
        SectionCard { BankSwitchRows(banks, settings, onUpdate)(this) }
        Hint(
            "Notifications from banks that are off are ignored. At least one bank stays on.",
            Modifier.padding(horizontal = 4.dp),
        )

        SectionTitle("No payments")
        SectionCard { NoPaymentWarningRows(settings, onUpdate)(this) }
        Hint(
            "A quiet stretch while the shop is open usually means the phone stopped reading " +
                "bank notifications.",
            Modifier.padding(horizontal = 4.dp),
        )
    }
}
