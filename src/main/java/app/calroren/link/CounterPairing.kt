/*
 * Runs the counter's half of a key-exchange pairing over a publish/subscribe topic. start exposes
 * an offer URI with this device's public key and a random topic, then listens there for a hello
 * carrying the peer's public key. submitCode checks the typed short code against the derived one,
 * and confirm then seals and publishes an ACK, waits for relay credentials and stores the pairing.
 * Progress reaches the UI only through the state flow. keys, peerName and job are shared between
 * the background coroutines and the caller, and submitCode does nothing until a hello has set
 * keys.
 */
package app.calroren.link

import app.calroren.core.link.LinkCrypto
import app.calroren.core.link.LinkKeys
import app.calroren.core.link.NtfyClient
import app.calroren.core.link.PairHello
import app.calroren.core.link.PairingAck
import app.calroren.core.link.PairingOffer
import app.calroren.core.link.PairingRelay
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Counter side of pairing: shows an offer code, waits for the owner phone's
 *  hello, checks the short code, publishes a sealed ACK, waits for the relay
 *  details, then saves the COUNTER-side pairing. Transport is ntfy. */
internal class CounterPairing(
    private val server: String,
    private val token: String?,
    private val name: String,
    private val store: PairingStore,
    private val scope: CoroutineScope,
) {
    /**
     * Each instance makes a fresh key pair, so one object serves one pairing attempt.
     */
    private val keyPair = LinkCrypto.newKeyPair()
    /**
     * Both the hello listener and the ACK/relay phase use this same topic.
     */
    private val pairingTopic = "pp_" + LinkCrypto.randomId()
    private val _state = MutableStateFlow<PairingState>(PairingState.Working)
    val state: StateFlow<PairingState> = _state
    private var job: Job? = null
    private var keys: LinkKeys? = null
    private var peerName: String = ""
    private var triesLeft = MAX_TRIES

    fun start() {
        // Building a client here only makes bad server settings fail early, so the UI shows Failed
        // instead of a code that could never work.
        val offer = try {
            NtfyClient(server, token) // validates the URL before showing a code
            PairingOffer(server, null, pairingTopic, LinkCrypto.encodePublic(keyPair.public), name, true)
        } catch (e: Exception) {
            _state.value = PairingState.Failed(
                "This device's connection settings are wrong. Send EasyPOS " +
                "a message from Help and support.",
            )
            return
        }
        _state.value = PairingState.ShowCode(offer.toUri())

        job = scope.launch(Dispatchers.IO) {
            val outcome = withTimeoutOrNull(QR_LIFETIME) {
                try {
                    NtfyClient(server, token).subscribe(pairingTopic, "all").collect { event ->
                        if (event.event != "message" || _state.value !is PairingState.ShowCode) return@collect
                        val hello = runCatching {
                            helloJson.decodeFromString(PairHello.serializer(), event.message ?: "")
                        }.getOrNull() ?: return@collect
                        val peerPub = runCatching { LinkCrypto.decodePublic(hello.pub) }
                            .getOrNull() ?: return@collect
                        // The derived keys supply the short code (sas), the AES key and the topic
                        // stored later.
                        keys = LinkCrypto.derive(keyPair, keyPair.public, peerPub)
                        peerName = hello.name.take(40)
                        _state.value = PairingState.EnterCode(peerName)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a timeout or cancel() still ends the coroutine
                    // instead of showing a network error.
                    throw e
                } catch (e: Exception) {
                    // A dropped subscription after a hello arrived must not overwrite the
                    // EnterCode screen.
                    if (_state.value is PairingState.ShowCode) {
                        _state.value = PairingState.Failed(
                            "Can't reach EasyPOS. Check this device's internet " +
                                "connection, then try again.",
                        )
                    }
                }
                // A non-null result means the block finished; null means QR_LIFETIME ran out
                // first.
                true
            }
            if (outcome == null && _state.value is PairingState.ShowCode) {
                _state.value = PairingState.Failed("The pairing code expired. Start again.")
            }
        }
    }

    fun submitCode(code: String) {
        val k = keys ?: return
        // Constant-time compare against the short SAS.
        if (!MessageDigest.isEqual(
                code.trim().toByteArray(),
                k.sas.toByteArray(),
            )
        ) {
            // With MAX_TRIES of 3, wrong entries leave 2, then 1, then 0, and the third one ends
            // pairing.
            if (--triesLeft <= 0) {
                // cancel() stops the job and wipes the key, so any later submitCode returns at
                // once.
                cancel()
                _state.value = PairingState.Failed(
                    "Wrong code entered 3 times. Start pairing again with a new code.",
                )
            } else {
                _state.value = PairingState.EnterCode(peerName, "That's not the code on the owner phone. $triesLeft tries left.")
            }
            return
        }
        confirm()
    }

    private fun confirm() {
        val k = keys ?: return
        // The hello listener from start is stopped so it cannot change state during confirmation.
        job?.cancel()
        _state.value = PairingState.Working
        val ack = PairingAck.seal(k.aesKey, pairingTopic)
        job = scope.launch(Dispatchers.IO) {
            // Publish the ACK (retry a few times), then wait for the relay.
            for (attempt in 1..5) {
                // Waits are 2, 4, 6, 8 and 10 s after each failed attempt. The loop carries on to
                // the relay wait even if every publish fails.
                val ok = runCatching { NtfyClient(server, token).publish(pairingTopic, ack) }.isSuccess
                if (ok) break
                delay(2_000L * attempt)
            }
            // The 25 s limit covers all resubscribes together; no relay in time gives null.
            val relay = withTimeoutOrNull(RELAY_WAIT) {
                // Keep resubscribing until a relay message opens.
                var r: PairingRelay.Relay? = null
                while (r == null) {
                    try {
                        NtfyClient(server, token).subscribe(pairingTopic, "all").collect { inner ->
                            if (inner.event == "message" && r == null) {
                                // Messages that don't open as a relay are skipped. Throwing Found
                                // ends the collect as soon as one opens.
                                PairingRelay.open(k.aesKey, pairingTopic, inner.message ?: "")
                                    ?.let { r = it; throw Found() }
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Found) {
                    } catch (e: Exception) {
                        // Other errors retry after 2 s, still inside the 25 s budget.
                        delay(2_000)
                    }
                }
                r
            }
            // Without a relay, pairing is stored only if this device has a non-blank token of its
            // own.
            if (relay == null && token.isNullOrBlank()) {
                // No relay and no token of our own: don't store a pairing
                // without credentials.
                k.aesKey.fill(0)
                _state.value = PairingState.Failed(
                    "The owner phone's app is too old for this counter. " +
                        "Update the owner app (EasyPOS Voice), then pair again.",
                )
                return@launch
            }
            // Server and token come from the relay when present, otherwise from this device's own
            // settings.
            store.add(
                Pairing(
                    id = UUID.randomUUID().toString(),
                    side = PairingSide.COUNTER,
                    peerName = peerName,
                    server = relay?.server ?: server,
                    token = if (relay != null) relay.token else token?.takeIf { it.isNotBlank() },
                    topic = k.topic,
                    key = PairingStore.encodeKey(k.aesKey),
                    createdAt = System.currentTimeMillis(),
                ),
            )
            // The stored copy is encoded first, then the in-memory key is zeroed.
            k.aesKey.fill(0)
            _state.value = PairingState.Done
        }
    }

    /**
     * Safe to call at any stage; clearing keys turns later submitCode calls into no-ops.
     */
    fun cancel() {
        job?.cancel()
        keys?.aesKey?.fill(0)
        keys = null
    }

    /**
     * Used only as a signal to stop collecting once the relay is found.
     */
    private class Found : RuntimeException()

    private companion object {
        /**
         * 5 × 60,000 ms = 300,000 ms, five minutes.
         */
        const val QR_LIFETIME = 5L * 60_000L
        const val RELAY_WAIT = 25_000L
        const val MAX_TRIES = 3
    }
}
