package app.calroren.link

import app.calroren.core.link.NtfyClient
import app.calroren.core.link.NtfyEvent
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bridges the blocking [NtfyClient.Subscription.read] loop onto coroutines: cancellation
 * (invokeOnCancellation) closes the subscription so the blocking read ends, and [handle] is
 * called for each event one at a time, in arrival order.
 */
internal suspend fun NtfyClient.Subscription.collect(handle: suspend (NtfyEvent) -> Unit) {
    coroutineScope {
        // Unlimited, so trySend from the reader thread never drops an event or blocks.
        val events = Channel<NtfyEvent>(Channel.UNLIMITED)
        launch { for (event in events) handle(event) }
        try {
            suspendCancellableCoroutine<Unit> { cont ->
                cont.invokeOnCancellation { close() }
                // Daemon, so a blocked read never keeps the JVM running.
                thread(isDaemon = true, name = "relay-subscription") {
                    try {
                        read { event -> events.trySend(event) }
                        // Skips resuming when cancellation has already closed the subscription.
                        if (cont.isActive) cont.resume(Unit)
                    } catch (e: Exception) {
                        if (cont.isActive) cont.resumeWithException(e)
                    }
                }
            }
        } finally {
            // Closing the channel lets the handler loop drain the queued events and end, so
            // coroutineScope can return.
            events.close()
        }
    }
}
