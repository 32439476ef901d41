package app.calroren.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.calroren.AppGraph
import kotlinx.coroutines.CoroutineScope

/** Decodes the picked image to a QR payload and hands it to acceptQr for the given slot. */
internal suspend fun readQr(
    index: Int,
    context: Context,
    uri: Uri,
    qrs: List<QrSlot>,
    scope: CoroutineScope,
    message: MutableState<String>,
    graph: AppGraph,
    snackbar: SnackbarHostState,
    counters: Boolean,
) {
    // Decoding finishes before acceptQr runs, and a failed decode arrives as null, so acceptQr
    // must handle a missing payload.
    acceptQr(qrs, scope, message, graph, snackbar, counters, decodeQr(context, uri), index)
}
