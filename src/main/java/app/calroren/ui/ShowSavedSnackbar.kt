/*
 * Chooses the save confirmation text from counters: sent to counters, or a prompt to pair a
 * device.
 */
package app.calroren.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSavedSnackbar(snackbar: SnackbarHostState, counters: Boolean) {
    snackbar.showSnackbar(
        if (counters) "Saved and sent to counters" else "Saved. Pair a counter device to show it.",
    )
}
