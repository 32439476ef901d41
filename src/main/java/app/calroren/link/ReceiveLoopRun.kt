package app.calroren.link

import android.os.SystemClock
import app.calroren.core.link.NtfyClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** One run of the receive loop: until the stream ends or the network epoch changes. */
internal suspend fun CoroutineScope.runReceiveLoop(
    pairing: Pairing,
    since: String,
    manager: LinkManager,
    pairingId: String,
    backoff: Ref.LongRef,
    epoch: Long,
) {
    val stream = launch {
        NtfyClient(pairing.server, pairing.token)
            .subscribe(pairing.topic, since)
            .collect { ev ->
                // The relay clock's offset from elapsedRealtime, taken from open/keepalive when
                // they carry a time.
                if (ev.time > 0 && (ev.event == "open" || ev.event == "keepalive")) {
                    // Relay time is in seconds, so it becomes ms: time 1000 at elapsedRealtime
                    // 5000 gives offset 995000.
                    manager.relayClock[pairingId] =
                        ev.time * 1000 - SystemClock.elapsedRealtime()
                }
                if (ev.event == "open") {
                    // The caller's backoff resets to 2 s only once the relay opens the stream.
                    backoff.element = 2_000
                    manager._connected.value = manager._connected.value + pairingId
                }
                if (ev.event == "message") manager.handleMessage(pairingId, ev)
            }
    }
    // A new network epoch cuts the stream at once.
    val netWatch = launch {
        // This returns at once if the epoch already differs from the run's start.
        manager.networkEpoch.first { it != epoch }
        stream.cancel()
    }
    stream.join()
    // If the stream ended on its own, this keeps the watcher from outliving the run in the
    // caller's scope.
    netWatch.cancel()
}
