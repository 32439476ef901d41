/*
 * Shows the no-payment warning switch and, only while it is on, the opening time, closing time and
 * silence threshold rows. Each edit goes through onUpdate as a copy transform that changes a
 * single field.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.calroren.data.AppSettings

internal class NoPaymentWarningRows(
    private val settings: AppSettings,
    private val onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SwitchRow(
            title = "Warn when no payments arrive",
            checked = settings.heartbeatEnabled,
            detail = "During opening hours",
            onCheckedChange = { on -> onUpdate { it.copy(heartbeatEnabled = on) } },
        )
        // Hiding these rows when the switch is off leaves the stored times and hours unchanged.
        if (settings.heartbeatEnabled) {
            RowDivider()
            // Times are held as minutes, and each row edits only its own field.
            TimeRow(
                label = "Opening time",
                minutes = settings.openStart,
                onChange = { minutes -> onUpdate { it.copy(openStart = minutes) } },
            )
            RowDivider()
            TimeRow(
                label = "Closing time",
                minutes = settings.openEnd,
                onChange = { minutes -> onUpdate { it.copy(openEnd = minutes) } },
            )
            // A range of 1 to 12 with 10 steps gives 12 stops, one per whole hour. Rounding and
            // clamping store an integer in range, so 3.6 becomes 4.
            SliderRow(
                title = "Warn after",
                value = "${settings.silenceHours} h",
                slider = settings.silenceHours.toFloat(),
                range = 1f..12f,
                onChange = { value -> onUpdate { it.copy(silenceHours = Math.round(value).coerceIn(1, 12)) } },
                steps = 10,
            )
        }
    }
}
