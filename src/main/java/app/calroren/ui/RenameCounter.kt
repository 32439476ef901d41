package app.calroren.ui

import app.calroren.AppGraph

/** Persists a renamed counter's name in settings. */
suspend fun AppGraph.renameCounter(newName: String) {
    // Trims surrounding spaces and then keeps at most 40 characters.
    settings.update { it.copy(deviceName = newName.trim().take(40)) }
}
