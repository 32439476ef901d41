/*
 * Renders one switch per bank option, with dividers between rows, each checked when its id is in
 * the enabled set. Toggling sends a transform through onUpdate, so the new set is computed from
 * the settings that transform receives, not from the snapshot used for rendering.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.calroren.data.AppSettings

internal class BankSwitchRows(
    private val banks: List<BankOption>,
    private val settings: AppSettings,
    private val onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only rows after the first get a divider, so the list has no leading divider.
        banks.forEachIndexed { i, bank ->
            if (i > 0) RowDivider()
            SwitchRow(
                title = bank.name,
                checked = bank.id in settings.enabledBanks,
                detail = bank.detail,
                // The last enabled bank cannot be switched off.
                enabled = !(bank.id in settings.enabledBanks && settings.enabledBanks.size <= 1),
                onCheckedChange = { on ->
                    onUpdate { s ->
                        val replaced = banks
                            .filter { it.replaces == bank.id || it.id == bank.replaces }
                            .map { it.id }
                            .toSet()
                        // Turning a bank on also drops banks linked to it through replaces, in
                        // either direction. If B replaces A, then enabling B removes A, and
                        // enabling A removes B.
                        s.copy(
                            enabledBanks = if (on) {
                                (s.enabledBanks + bank.id) - replaced
                            } else {
                                // Turning a bank off removes only its own id, and any replaced
                                // bank stays off.
                                s.enabledBanks - bank.id
                            },
                        )
                    }
                },
            )
        }
    }
}
