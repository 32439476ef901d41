/*
 * Launches one receive loop per counter pairing id on the IO dispatcher, each as a child of the
 * calling scope.
 */
package app.calroren.link

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Start one receiveLoop per counter pairing. */
fun CoroutineScope.launchReceiveLoops(counters: List<Triple<String, String, String>>, manager: LinkManager) {
    // Only the id is used, so duplicate ids start duplicate loops.
    counters.forEach { (id, _, _) -> launch(Dispatchers.IO) { manager.receiveLoop(id) } }
}
