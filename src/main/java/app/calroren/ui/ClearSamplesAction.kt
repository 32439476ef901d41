package app.calroren.ui

import app.calroren.AppGraph
import app.calroren.data.PaymentRepository
import kotlinx.coroutines.CoroutineScope

/** Erases every captured notification sample. */
internal class ClearSamplesAction(
    private val g: AppGraph,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The repository is taken from the graph each time this runs, not at construction.
    val payments: PaymentRepository = g.payments
    payments.clearSamples()
  }
}
