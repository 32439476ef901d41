/*
 * Deletes the owner logo, bumps ownerLogoUpdatedAt, sends a null logo over the link, then confirms
 * with a snackbar.
 */
package app.calroren.ui

import androidx.compose.material3.SnackbarHostState
import app.calroren.AppGraph

internal suspend fun removeLogoAndNotify(graph: AppGraph, snackbar: SnackbarHostState) {
    graph.logos.removeOwnerLogo()
    graph.settings.update {
        it.copy(ownerLogoUpdatedAt = System.currentTimeMillis())
    }
    graph.link.sendLogo(null)
    snackbar.showSnackbar("Logo removed")
}
