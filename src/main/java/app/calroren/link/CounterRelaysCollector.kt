/*
 * Forwards each pairing list downstream as (id, server, token) triples of counter-side pairings.
 */
package app.calroren.link

import kotlinx.coroutines.flow.FlowCollector

internal class CounterRelaysCollector(
    private val downstream: FlowCollector<List<Triple<String, String, String>>>,
) : FlowCollector<List<Pairing>> {
    override suspend fun emit(value: List<Pairing>) {
        // Null tokens become empty strings, and a list with no counter pairings still emits an
        // empty list.
        downstream.emit(value.filter { it.side == PairingSide.COUNTER }.map { Triple(it.id, it.server, it.token.orEmpty()) })
    }
}
