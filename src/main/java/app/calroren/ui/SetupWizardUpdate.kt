package app.calroren.ui

import app.calroren.AppGraph
import app.calroren.data.AppSettings

/** File-private twin of the shared [updateSettings] in UpdateSettings.kt, which the wizard calls. */
private suspend fun updateSettings(graph: AppGraph, t: (AppSettings) -> AppSettings) {
    // This is suspending, so wizard callbacks must call it from a coroutine.
    graph.settings.update(t)
}
