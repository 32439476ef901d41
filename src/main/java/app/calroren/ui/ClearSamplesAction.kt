/*
 * Runs as a suspending action that takes a coroutine scope, does not use it, and hands sample
 * erasure to graph.payments.
 */
package app.calroren.ui

import app.calroren.AppGraph
import kotlinx.coroutines.CoroutineScope

/** Erases every captured notification sample. */
internal class ClearSamplesAction(
    private val graph: AppGraph,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    graph.payments.clearSamples()
  }
}
