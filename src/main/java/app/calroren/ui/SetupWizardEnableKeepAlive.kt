package app.calroren.ui

import android.content.Context
import app.calroren.AppGraph
import app.calroren.service.KeepAliveService

private suspend fun setupWizardEnableKeepAlive(graph: AppGraph, context: Context) {
  graph.settings.update { settings1 -> settings1.copy(siteryKeepAlive = true) }
  // The flag stays saved even when shouldRun says the service must not start.
  if (KeepAliveService.shouldRun(context)) {
    KeepAliveService.start(context)
  }
}
