/*
 * Writes the name, number and bank label of one account into settings, keeping its QR payload. It
 * then reports "Saved" through sendDisplayToCounters.
 */
package app.calroren.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.calroren.AppGraph

internal suspend fun saveOwnerAndNotify(
    graph: AppGraph,
    index: Int,
    name: String,
    number: String,
    bank: String,
    snackbar: SnackbarHostState,
    counters: Boolean,
    message: MutableState<String>,
) {
    graph.settings.update {
        if (index == 0) {
            it.copy(
                ownerAccountNumber = number,
                ownerAccountName = name,
                ownerBankLabel = bank,
            )
        } else {
            // Every index other than 0 writes account 2.
            it.copy(
                ownerAccountNumber2 = number,
                ownerAccountName2 = name,
                ownerBankLabel2 = bank,
            )
        }
    }
    // Passes false because no QR payload changes here.
    sendDisplayToCounters(graph, snackbar, counters, message, false, "Saved")
}
