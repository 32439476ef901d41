package app.calroren.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.calroren.AppGraph
import app.calroren.core.PayMvQrParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes a payload read from a picked image into QR slot [index] (0 the first account, 1 the
 * second): the account name and number come from the QR, the bank label is left blank so the
 * QR's own shows. A missing, unreadable or already added QR only sets [message].
 */
internal fun acceptQr(
    qrs: List<QrSlot>,
    scope: CoroutineScope,
    message: MutableState<String>,
    graph: AppGraph,
    snackbar: SnackbarHostState,
    counters: Boolean,
    payload: String?,
    index: Int,
) {
    if (payload == null) {
        message.value = "No QR code found in that image. Pick a clear picture of your PayMV QR."
        return
    }
    val qr = try {
        PayMvQrParser.parse(payload)
    } catch (e: IllegalArgumentException) {
        // The parser's messages are written for the owner to read.
        message.value = e.message ?: "This isn't a PayMV payment QR."
        return
    }
    if (qrs.withIndex().any { (i, slot) -> i != index && slot.qr.payload == qr.payload }) {
        message.value = "This QR is already added."
        return
    }
    scope.launch {
        graph.settings.update {
            if (index == 0) {
                it.copy(
                    ownerQrPayload = qr.payload,
                    ownerAccountName = qr.accountName,
                    ownerAccountNumber = qr.accountNumber.orEmpty(),
                    ownerBankLabel = "",
                )
            } else {
                it.copy(
                    ownerQr2Payload = qr.payload,
                    ownerAccountName2 = qr.accountName,
                    ownerAccountNumber2 = qr.accountNumber.orEmpty(),
                    ownerBankLabel2 = "",
                )
            }
        }
        // Only the first QR travels on its own; the second goes inside the display config.
        sendDisplayToCounters(graph, snackbar, counters, message, index == 0, "QR saved")
    }
}
