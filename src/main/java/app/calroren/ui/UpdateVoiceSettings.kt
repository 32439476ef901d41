package app.calroren.ui

import app.calroren.AppGraph
import app.calroren.data.AppSettings

/**
 * Runs transform through graph.settings.update; transform may change any settings field, not only voice ones.
 */
internal suspend fun updateVoiceSettings(graph: AppGraph, transform: (AppSettings) -> AppSettings) {
    graph.settings.update(transform)
}
