/*
 * Prepares a picked image as logo bytes, then saves them, stamps the update time, sends them and
 * shows a snackbar.
 */
package app.calroren.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.calroren.AppGraph

/** Saves the logo chosen from a file picker and sends it to the counter units. */
internal suspend fun saveLogo(
    context: Context,
    uri: Uri,
    graph: AppGraph,
    snackbar: SnackbarHostState,
    counters: Boolean,
    message: MutableState<String>,
) {
    // If preparing fails, the exception's message, or a fallback text, goes into message and
    // nothing is saved or sent.
    val bytes = prepareLogo(context, uri).getOrElse {
        message.value = it.message ?: "Couldn't use that image"; return
    }
    graph.logos.saveOwnerLogo(bytes)
    graph.settings.update { it.copy(ownerLogoUpdatedAt = System.currentTimeMillis()) }
    graph.link.sendLogo(bytes)
    // The counters flag only picks the snackbar text, because sendLogo has already run either way.
    snackbar.showSnackbar(if (counters) "Logo sent to counters" else "Logo saved")
}
