/*
 * Swaps every field of the two saved owner accounts in one settings update, so no other update can
 * run between the two halves of the swap. It then hands off to sendDisplayToCounters, which
 * reports "Order changed".
 */
package app.calroren.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.calroren.AppGraph

/**
 * Reverses the order of the saved accounts.
 */
internal suspend fun changeOrderAndNotify(
    graph: AppGraph,
    snackbar: SnackbarHostState,
    counters: Boolean,
    message: MutableState<String>,
) {
    graph.settings.update { current ->
        val qr2 = current.ownerQr2Payload
        val num2 = current.ownerAccountNumber2
        val name2 = current.ownerAccountName2
        val bank2 = current.ownerBankLabel2
        current.copy(
            // What was account 2 becomes account 1, and vice versa, QR payload included.
            ownerQrPayload = qr2,
            ownerAccountNumber = num2,
            ownerAccountName = name2,
            ownerBankLabel = bank2,
            ownerQr2Payload = current.ownerQrPayload,
            ownerAccountNumber2 = current.ownerAccountNumber,
            ownerAccountName2 = current.ownerAccountName,
            ownerBankLabel2 = current.ownerBankLabel,
        )
    }
    // The true flag goes with a change to the first account's QR payload. removeQrAndNotify passes
    // true only for index 0, and saveOwnerAndNotify, which touches no payload, passes false.
    sendDisplayToCounters(graph, snackbar, counters, message, true, "Order changed")
}
