/*
 * Shows the buttons under a pairing attempt: after a failure, a retry that clears the session and
 * sets the again flag, plus close; otherwise only cancel.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.calroren.link.OwnerPairing
import app.calroren.link.PairingState

@Composable
internal fun ColumnScope.PairingFailureButtons(
    close: () -> Unit,
    state: State<PairingState?>,
    session: MutableState<OwnerPairing?>,
    again: MutableState<Boolean>,
) {
    if (state.value is PairingState.Failed) {
        PrimaryButton("Try again", onClick = {
            session.value = null
            again.value = true
        })
        SecondaryButton("Close", onClick = close)
    } else {
        // Any state that is not failed, including null, offers only cancel, which calls close.
        SecondaryButton("Cancel", onClick = close)
    }
}
