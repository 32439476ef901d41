package app.calroren.ui

import app.calroren.AppGraph
import app.calroren.data.AppSettings

/** Applies a settings change. */
internal suspend fun updateSettings(
    graph: AppGraph,
    transform: (AppSettings) -> AppSettings,
) = graph.settings.update(transform)
