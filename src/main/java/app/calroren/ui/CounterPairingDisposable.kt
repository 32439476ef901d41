/*
 * Disposal result that cancels a counter pairing on dispose, unless the pairing is null or already
 * done.
 */
package app.calroren.ui

import androidx.compose.runtime.DisposableEffectResult

import app.calroren.link.CounterPairing
import app.calroren.link.PairingState

internal class CounterPairingDisposable(private val pairing: CounterPairing?) :
    DisposableEffectResult {
    override fun dispose() {
        if (pairing != null && pairing.state.value !is PairingState.Done) pairing.cancel()
    }
}
