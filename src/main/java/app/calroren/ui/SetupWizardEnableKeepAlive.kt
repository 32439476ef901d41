package app.calroren.ui

import android.content.Context
import app.calroren.AppGraph
import app.calroren.service.KeepAliveService

internal suspend fun setupWizardEnableKeepAlive(graph: AppGraph, context: Context) {
  // Nothing is saved: the service starts only when shouldRun says it has a job.
  if (KeepAliveService.shouldRun(context)) {
    KeepAliveService.start(context)
  }
}
