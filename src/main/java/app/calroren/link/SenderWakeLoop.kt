package app.calroren.link

import kotlinx.coroutines.CoroutineScope

/** Suspends until the sender loop is woken. */
suspend fun CoroutineScope.awaitSenderWake(manager: LinkManager) {
    // Each call takes one wake signal, so pending signals wake later calls too.
    manager.wake.receive()   // an entry was queued — retry now
}
