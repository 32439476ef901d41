package app.calroren.ui

import app.calroren.AppGraph

/** Turns the first settings flag off; every other setting keeps its value. */
internal suspend fun resetSettings(graph: AppGraph) = graph.settings.update { it.copy(false) }
