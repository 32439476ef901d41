package app.calroren.ui

import app.calroren.AppGraph
import app.calroren.data.AppSettings

/**
 * Runs t through graph.settings.update; t may change any settings field, not only voice ones.
 */
internal suspend fun updateVoiceSettings(graph: AppGraph, t: (AppSettings) -> AppSettings) {
    graph.settings.update(t)
}
