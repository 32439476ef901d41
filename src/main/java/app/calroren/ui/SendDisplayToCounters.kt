package app.calroren.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.calroren.AppGraph
import kotlinx.coroutines.CancellationException

/**
 * Sends the saved display set to every paired counter after a change on the display screen: the
 * first QR when [qrChanged] (the second travels inside the display config), then the config with
 * the account names, numbers and texts. Clears [message] and shows [doneText] on success; on
 * failure the reason goes to [message].
 */
internal suspend fun sendDisplayToCounters(
    graph: AppGraph,
    snackbar: SnackbarHostState,
    counters: Boolean,
    message: MutableState<String>,
    qrChanged: Boolean,
    doneText: String,
) {
    val s = graph.settings.current()
    try {
        // A blank payload is not sent: the counter ignores a QR that does not parse.
        if (qrChanged && s.ownerQrPayload.isNotBlank()) graph.link.sendQr(s.ownerQrPayload)
        graph.link.sendDisplayConfig(graph.link.displayConfigOf(s))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = "Saved here, but not sent to the counters: ${e.message ?: e.javaClass.simpleName}"
        return
    }
    message.value = ""
    snackbar.showSnackbar(if (counters) "$doneText and sent to counters" else doneText)
}
