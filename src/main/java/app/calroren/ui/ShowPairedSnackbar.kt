/*
 * Suspends while a snackbar announces that the counter was paired.
 */
package app.calroren.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPairedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Counter paired")
}
