package app.calroren.link

import app.calroren.core.link.LinkCrypto
import app.calroren.core.link.LinkCryptoException
import app.calroren.core.link.LinkKeys
import app.calroren.core.link.NtfyClient
import app.calroren.core.link.PairHello
import app.calroren.core.link.PairingAck
import app.calroren.core.link.PairingOffer
import app.calroren.core.link.PairingRelay
import app.calroren.core.link.sameRelay

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the OWNER side of pairing. The owner scans the counter's QR, proves
 * the two phones derived the same secret by showing a short code for the
 * counter to match, and only once that match is confirmed (it arrives as an
 * ack sealed under this pair's key) seals the EasyPOS connection for the
 * counter, if asked, and files the new pairing.
 *
 * A substituted offer shows DIFFERENT short codes on the two phones, so the
 * operator sees the mismatch and declines. So confirmation is two-sided: the
 * owner stays in Compare until the COUNTER confirms. No ack == no save.
 */
class OwnerPairing(
    private val scanned: String,
    private val name: String,
    private val relayToken: String?,
    private val relayServer: String,
    private val store: PairingStore,
    private val scope: CoroutineScope,
    private val onPaired: suspend (String) -> Unit,
) {
    private val _state = MutableStateFlow<PairingState>(PairingState.Working)
    val state: StateFlow<PairingState> = _state

    private var offer: PairingOffer? = null
    private var keys: LinkKeys? = null
    private var waitJob: Job? = null

    /** Whether this phone's own EasyPOS secret was withheld because the
     *  scanned code names a different server — see [start]. */
    private var tokenWithheld: Boolean = false

    // The connection secret this owner talks to the offer's server with
    // (see [start]).
    private var token: String? = null

    fun start() {
        scope.launch(Dispatchers.IO) {
            try {
                val o = PairingOffer.parse(scanned)   // throws → Failed below

                // Only hand our own EasyPOS secret to the server our code
                // names; otherwise fall back to the token the offer carries.
                tokenWithheld = relayToken != null && !sameRelay(o.server, relayServer)
                // Our own secret is used only when the offer names our server; otherwise the
                // offer's token is used.
                token = if (relayToken != null && !tokenWithheld) relayToken else o.token

                val counterPub = LinkCrypto.decodePublic(o.counterPublicKey)
                val mine = LinkCrypto.newKeyPair()
                val shared = LinkCrypto.derive(mine, counterPub, mine.public)

                val hello = PairHello(
                    pub = LinkCrypto.encodePublic(mine.public),
                    name = name,
                )
                NtfyClient(o.server, token).publish(
                    o.pairingTopic,
                    helloJson.encodeToString(PairHello.serializer(), hello),
                )
                // Offer and keys are stored only after the hello is published, so until then
                // confirm() returns early and cannot file anything.
                offer = o
                keys = shared
                _state.value = PairingState.Compare(code = shared.sas, peerName = o.counterName.take(40))
                waitForCounter(o, shared)
            } catch (e: IllegalArgumentException) {
                // Covers bad codes from PairingOffer.parse, showing its message when it has one.
                _state.value = PairingState.Failed(e.message ?: "That isn't a pairing code")
            } catch (e: LinkCryptoException) {
                // A structurally valid code whose key material doesn't parse —
                // a wrong/garbled scan, not an internet problem. Don't tell the
                // operator to check their network for this.
                _state.value = PairingState.Failed("That pairing code is damaged. Show a new one on the counter phone.")
            } catch (e: Exception) {
                // tokenWithheld tells a server mismatch apart from a network failure.
                _state.value = PairingState.Failed(
                    if (tokenWithheld) {
                        // Not a connectivity problem — the counter uses a
                        // different server than this phone.
                        "This counter is set up for a different connection than this phone. Send EasyPOS a message from Help and support."
                    } else {
                        "Can't reach EasyPOS. Check this phone's internet connection, then try again."
                    },
                )
            }
        }
    }

    /**
     * Listen for the counter's ack once it has proven it derived the same
     * key. Until this fires the pairing is NOT provisioned. Times out into
     * Failed if the counter never confirms, so the owner can't be left
     * spinning on a Save that does nothing.
     */
    private fun waitForCounter(o: PairingOffer, k: LinkKeys) {
        waitJob = scope.launch(Dispatchers.IO) {
            withTimeoutOrNull(WAIT_FOR_COUNTER) {
                while (true) {
                    // Retry on any failure until the timeout, as long as the
                    // compare is still open. Only cancellation (timeout or
                    // `cancel()`) ends this otherwise.
                    try {
                        // Each pass re-reads the whole topic, so an ack published before this
                        // subscription is still seen.
                        NtfyClient(o.server, token).subscribe(o.pairingTopic, since = "all")
                            .collect { ev ->
                                if (ev.event != "message") return@collect
                                // Once the state leaves Compare, later acks are ignored; confirm()
                                // checks the same guard under its lock.
                                if (_state.value !is PairingState.Compare) return@collect
                                if (PairingAck.matches(k.aesKey, o.pairingTopic, ev.message ?: "")) {
                                    confirm()
                                }
                            }
                    } catch (e: CancellationException) {
                        // Must be rethrown: the catch-all below would otherwise swallow the
                        // timeout or cancel() and keep the loop running.
                        throw e
                    } catch (_: Exception) {
                        // The next pass re-reads the topic from the start
                        // (`since=all`), so an ack sent while we were deaf is
                        // still caught.
                    }
                    // Stops retrying once confirmed or failed, instead of waiting out the timeout.
                    if (_state.value !is PairingState.Compare) return@withTimeoutOrNull
                    delay(2000)
                }
            }
            // Only reached on timeout. A cancelled job never gets here, and a confirmed one is
            // already Done.
            if (_state.value is PairingState.Compare) {
                // Never confirmed: make sure nothing is half-saved and surface why.
                keys?.aesKey?.fill(0); keys = null
                _state.value = PairingState.Failed(
                    "The counter didn't confirm the code. Nothing was saved: start pairing again.",
                )
            }
        }
    }

    /**
     * The owner has compared the two phones' codes and the counter confirmed.
     * Files the pairing and, if the counter asked for it, seals the EasyPOS
     * connection — only here, after both halves agreed the key is genuine.
     * Idempotent: a second ack (or a tap racing the collector) is dropped by
     * the state guard + lock.
     */
    @Synchronized
    fun confirm() {
        // This check under @Synchronized makes a second ack or a racing tap a no-op.
        if (_state.value !is PairingState.Compare) return
        val o = offer ?: return
        val k = keys ?: return
        val id = UUID.randomUUID().toString()
        // Hand the connection secret over only when the counter asked for it.
        val sealedToken = if (o.wantsRelay) {
            // Sealed with this phone's own server and secret, not the offer's; the owner's record
            // below switches to the same pair.
            PairingRelay.seal(k.aesKey, o.pairingTopic, relayServer, relayToken)
        } else null
        // Post the grant without blocking the UI, retrying a few times with
        // growing pauses until a publish succeeds.
        sealedToken?.let { msg ->
            scope.launch(Dispatchers.IO) {
                // Pauses grow 2s, 4s, 6s, 8s, 10s, so five failed publishes give up after about
                // 30s of waiting. The pairing is filed below without waiting for this result.
                repeat(5) { attempt ->
                    val ok = runCatching {
                        NtfyClient(o.server, token).publish(o.pairingTopic, msg)
                    }.isSuccess
                    if (ok) return@launch
                    delay((attempt + 1) * 2000L)
                }
            }
        }
        store.add(
            Pairing(
                id = id,
                side = PairingSide.OWNER,
                peerName = o.counterName.take(40),
                // This phone's own server when the grant was sealed, otherwise
                // the offer's.
                server = if (sealedToken != null) relayServer else o.server,
                token = if (sealedToken != null) relayToken else token,
                topic = k.topic,
                key = PairingStore.encodeKey(k.aesKey),
                createdAt = System.currentTimeMillis(),
            ),
        )
        // The raw key is wiped once it has been encoded into the stored pairing.
        k.aesKey.fill(0); keys = null
        _state.value = PairingState.Done
        // confirm() may run inside this very job's collector. The state is already Done, so the
        // timeout branch cannot overwrite it.
        waitJob?.cancel()
        // Launched separately so the callback does not run while holding this object's lock.
        scope.launch { onPaired(id) }
    }

    /** Tear down if the dialog is dismissed before the counter confirms. Never
     *  files a pairing — that needs the confirm the channel never provided. */
    @Synchronized
    fun cancel() {
        // Leaves the state as it is. The wait loop's cancellation skips its Failed branch.
        waitJob?.cancel()
        keys?.aesKey?.fill(0); keys = null
    }

    private companion object {
        /** How long the counter has to confirm the code. */
        const val WAIT_FOR_COUNTER = 300_000L
    }
}
