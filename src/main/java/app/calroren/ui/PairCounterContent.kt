/*
 * Lays out the pair-a-counter page with a top bar and PairCounterBody, plus a bottom bar whose
 * Cancel button always calls close. A "Try again" button appears only while the state is Failed.
 * It works by writing to the caller's session and scanAgain states, so the caller decides what
 * happens next.
 */
package app.calroren.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.calroren.link.OwnerPairing
import app.calroren.link.PairingState

@Composable
internal fun PairCounterContent(
    close: () -> Unit,
    state: State<PairingState>,
    session: MutableState<OwnerPairing?>,
    scanAgain: MutableState<Boolean>,
    pairing: OwnerPairing,
) {
    Page(
        bottomBar = {
            if (state.value is PairingState.Failed) {
                // Clears session, then sets scanAgain to true.
                AppButton(
                    "Try again",
                    onClick = {
                        session.value = null
                        scanAgain.value = true
                    },
                )
            }
            AppButton("Cancel", onClick = close, style = ButtonStyle.Quiet)
        },
        content = {
            TopBar(title = "Pair a counter device", onClose = close)
            PairCounterBody(state, pairing)
        },
    )
}
