/*
 * Wraps a caller-supplied pairing panel composable so it can be drawn as a column section.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class CounterStaffConnectionPairing(private val pairingPanel: @Composable () -> Unit) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        pairingPanel()
    }
}
