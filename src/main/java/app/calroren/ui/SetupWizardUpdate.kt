package app.calroren.ui

import app.calroren.AppGraph
import app.calroren.data.AppSettings

/** Shared suspending settings update for wizard callbacks. */
internal suspend fun setupWizardUpdate(graph: AppGraph, transform: (AppSettings) -> AppSettings) {
    // This is suspending, so wizard callbacks must call it from a coroutine.
    graph.settings.update(transform)
}
