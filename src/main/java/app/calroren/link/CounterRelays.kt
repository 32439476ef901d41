package app.calroren.link

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the pairing list to (id, server, token) of every counter-side pairing. */
fun Flow<List<Pairing>>.counterRelays(): Flow<List<Triple<String, String, String>>> =
    object : Flow<List<Triple<String, String, String>>> {
        override suspend fun collect(collector: FlowCollector<List<Triple<String, String, String>>>) {
            // Each collector starts its own collection of the source flow; nothing is shared
            // between collectors.
            this@counterRelays.collect(CounterRelaysCollector(collector))
        }
    }
