package app.calroren.ui

import androidx.compose.material3.SnackbarHostState

/** Confirms that the PIN was changed. */
suspend fun showPinChangedSnackbar(snackbar: SnackbarHostState) {
    // showSnackbar suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar("PIN changed")
}
