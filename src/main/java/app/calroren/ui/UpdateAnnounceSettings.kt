/*
 * Hands one transform to graph.settings.update, suspending until that call returns.
 */
package app.calroren.ui

import app.calroren.AppGraph
import app.calroren.data.AppSettings

/** Applies one settings change. */
suspend fun updateAnnounceSettings(
    graph: AppGraph,
    transform: AppSettings.() -> AppSettings,
) {
    graph.settings.update(transform)
}
