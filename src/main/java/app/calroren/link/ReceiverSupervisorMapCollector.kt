package app.calroren.link

import kotlinx.coroutines.flow.FlowCollector

/**
 * Non-counter pairings are dropped; an empty result is still emitted downstream.
 */
internal class ReceiverSupervisorMapCollector<T>(
    private val unsafeFlow: FlowCollector<List<Triple<String, String, String>>>,
) : FlowCollector<List<Pairing>> {
    override suspend fun emit(value: List<Pairing>) {
        unsafeFlow.emit(value.filter { it.side == PairingSide.COUNTER }.map { Triple(it.id, it.server, it.token.orEmpty()) })
    }
}
