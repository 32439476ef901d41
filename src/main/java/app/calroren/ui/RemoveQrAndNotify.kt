/*
 * Clears one of the two saved accounts in a single settings update, then reports "QR removed"
 * through sendDisplayToCounters. The fields of the cleared account are reset to empty strings.
 */
package app.calroren.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.calroren.AppGraph

internal suspend fun removeQrAndNotify(
    graph: AppGraph,
    index: Int,
    snackbar: SnackbarHostState,
    counters: Boolean,
    message: MutableState<String>,
) {
    graph.settings.update {
        if (index == 0) {
            // Removing the first account moves the second one into its place.
            it.copy(
                ownerQrPayload = it.ownerQr2Payload,
                ownerAccountName = it.ownerAccountName2,
                ownerAccountNumber = it.ownerAccountNumber2,
                ownerBankLabel = it.ownerBankLabel2,
                ownerQr2Payload = "",
                ownerAccountName2 = "",
                ownerAccountNumber2 = "",
                ownerBankLabel2 = "",
            )
        } else {
            // Any index other than 0, including a negative one, clears account 2.
            it.copy(
                ownerQr2Payload = "",
                ownerAccountName2 = "",
                ownerAccountNumber2 = "",
                ownerBankLabel2 = "",
            )
        }
    }
    // The flag is true only when account 1 was replaced. If account 2 was already empty, removing
    // index 0 leaves both accounts empty.
    sendDisplayToCounters(graph, snackbar, counters, message, index == 0, "QR removed")
}
