package app.calroren.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import app.calroren.data.AppSettings
import app.calroren.graph

/**
 * The apps of the banks that are on: installed or not, and whether their signature is trusted.
 * Resetting the trust lets a bank app that really changed its signature be trusted again.
 */
@Composable
fun BankAppsCard(settings: AppSettings) {
    val graph = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    val rules by graph.rules.state.collectAsStateWithLifecycle()
    val apps = rules.rules.banks
        .filter { it.id in settings.enabledBanks }
        .flatMap { bank -> bank.packages.map { bank to it } }

    SectionCard {
        apps.forEachIndexed { i, (bank, pkg) ->
            if (i > 0) RowDivider()
            val installed = remember(pkg) { graph.bankVerifier.certFingerprints(pkg) != null }
            FactRow(
                bank.name,
                when {
                    !installed -> "Not installed"
                    // Pinned banks are checked against the bank's own key and never stored.
                    bank.certSha256.isNotEmpty() -> "Checked against the bank's key"
                    pkg in settings.trustedBankCerts -> "Trusted"
                    else -> "Trusted at its first notification"
                },
            )
        }
        if (apps.isEmpty()) Hint("No bank app in the rules for the banks that are on.")
        if (settings.trustedBankCerts.isNotEmpty()) {
            RowDivider()
            ListRow(
                "Reset trusted bank apps",
                "Each bank app is trusted again at its next notification",
                onClick = { scope.launch { graph.settings.update { it.copy(trustedBankCerts = emptyMap()) } } },
            )
        }
    }
}
