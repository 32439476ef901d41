/*
 * Adds a card with one switch that turns recording of bank notifications on or off.
 */
package app.calroren.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.calroren.AppGraph
import app.calroren.data.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.DiagnosticsRecordSamplesItem(
    settings: AppSettings,
    scope: CoroutineScope,
    graph: AppGraph,
) {
    SectionCard {
        // The switch shows the settings passed in, and a toggle launches an update that copies the
        // stored settings with only recordSamples changed.
        SwitchRow(
            "Record bank notifications",
            settings.recordSamples,
            "For tuning the parser. Kept for 24 hours, encrypted. Balances removed; every digit hidden in anything that isn't a payment.",
        ) { on -> scope.launch { graph.settings.update { it.copy(recordSamples = on) } } }
    }
}
