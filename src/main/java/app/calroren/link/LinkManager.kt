package app.calroren.link

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.calroren.announce.Announcer
import app.calroren.core.AccountFilter
import app.calroren.core.PayMvQrParser
import app.calroren.core.PaymentEvent
import app.calroren.core.link.CheckIn
import app.calroren.core.link.CounterQr
import app.calroren.core.link.DisplayConfig
import app.calroren.core.link.LinkCryptoException
import app.calroren.core.link.LinkJson
import app.calroren.core.link.LinkMessage
import app.calroren.core.link.LinkPayment
import app.calroren.core.link.LogoAssembler
import app.calroren.core.link.LogoChunk
import app.calroren.core.link.LogoChunks
import app.calroren.core.link.NtfyClient
import app.calroren.core.link.NtfyEvent
import app.calroren.core.link.OwnerStatus
import app.calroren.core.link.SecondQr
import app.calroren.data.AppSettings
import app.calroren.data.LogoStore
import app.calroren.data.PaymentRepository
import app.calroren.data.SettingsRepository
import app.calroren.listener.AnnouncePolicy
import app.calroren.listener.PaymentProcessor
import app.calroren.service.ErrorLog
import app.calroren.service.Notifications
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Runs the link between the owner phone and its counters: queues outgoing messages in an
 * outbox that survives restarts, sends heartbeats, keeps a relay connection per pairing
 * and acts on the messages that arrive.
 *
 *  - A queued message is only removed once the relay accepts it, or once it is older
 *    than [MAX_MESSAGE_AGE].
 *  - Every connection resumes from the last handled event id.
 *  - A payment older than [LATE_SPEAK_LIMIT] is saved but not announced; one older than
 *    [SPEAK_WINDOW] is announced with the time it arrived.
 */
class LinkManager(
    private val context: Context,
    private val settings: SettingsRepository,
    private val logos: LogoStore,
    private val store: PairingStore,
    private val dao: LinkDao,
    private val payments: PaymentRepository,
    private val announcer: Announcer,
    private val scope: CoroutineScope,
) {
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    private val logoAssembler = LogoAssembler()

    /** Pairing ids with a live relay connection. */
    internal val _connected = MutableStateFlow<Set<String>>(emptySet())
    val connected: StateFlow<Set<String>> = _connected
    /** pairingId -> relay clock minus SystemClock.elapsedRealtime(). */
    internal val relayClock = ConcurrentHashMap<String, Long>()
    /** How many times a message, keyed "pairingId:seq", has failed to be handled. */
    private val failures = ConcurrentHashMap<String, Int>()

    /** Bumped whenever the network comes back, to cut reconnect backoff short. */
    internal val networkEpoch = MutableStateFlow(0L)
    /** Called when the relay refuses a request. */
    var onRelayRefused: () -> Unit = {}

    init {
        scope.launch(Dispatchers.IO) { senderLoop() }
        scope.launch { receiverSupervisor() }
    }

    fun onNetworkAvailable() {
        // Bumping the epoch also cuts short the backoff pause in every receive loop.
        networkEpoch.value++
        wake.trySend(Unit)
    }

    fun hasCounters(): Boolean = store.ofSide(PairingSide.OWNER).isNotEmpty()

    /** The relay refused an HTTP request (401, 402 or 403): tell whoever listens. */
    private fun relayRefused(e: Exception) {
        // A refusal is recognised only from the status text in the exception message.
        val message = e.message ?: return
        if (message.contains("HTTP 401") || message.contains("HTTP 402") || message.contains("HTTP 403")) {
            onRelayRefused()
        }
    }

    // ---------------------------------------------------------------- sending

    suspend fun sendPayment(event: PaymentEvent) {
        val masked = AccountFilter.destination(event.rawText)
            ?.let { "${it.start}\u2022\u2022\u2022${it.end}" }
        val payload = LinkPayment(event.bankName, event.amountMinor, event.currency, event.sender, event.timestamp, masked)
        var lastError: Exception? = null
        store.ofSide(PairingSide.OWNER).forEach { pairing ->
            // Up to three tries per counter; the last error is rethrown once all are done.
            try {
                retrying { enqueue(pairing.id, type = LinkMessage.PAYMENT, payment = payload) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
            }
        }
        lastError?.let { throw it }
    }

    private suspend fun retrying(block: suspend () -> Unit) {
        var lastError: Exception? = null
        repeat(3) { attempt ->
            try {
                block()
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
            }
            // Pauses of 250 ms, then 500 ms, with none after the third try.
            if (attempt < 2) delay(250L * (attempt + 1))
        }
        // Reached only after three failed tries, so lastError is set.
        throw lastError!!
    }

    suspend fun sendQr(payload: String) {
        store.ofSide(PairingSide.OWNER).forEach { sendQrTo(it.id, payload) }
    }

    suspend fun sendQrTo(pairingId: String, payload: String) {
        enqueue(pairingId, type = LinkMessage.QR, qr = CounterQr(payload))
    }

    /** Sends [image] to every counter; null removes the counters' logo. */
    suspend fun sendLogo(image: ByteArray?) {
        store.ofSide(PairingSide.OWNER).forEach { sendLogoTo(it.id, image) }
    }

    suspend fun sendLogoTo(pairingId: String, image: ByteArray?) {
        val id = UUID.randomUUID().toString().take(8)
        // One id ties together all chunks of one image, so the receiving side can assemble them.
        val chunks = if (image == null) listOf(LogoChunks.removal(id)) else LogoChunks.split(image, id)
        chunks.forEach { enqueue(pairingId, type = LinkMessage.LOGO, logo = it) }
    }

    suspend fun sendDisplayConfig(config: DisplayConfig) {
        store.ofSide(PairingSide.OWNER).forEach { sendDisplayConfigTo(it.id, config) }
    }

    suspend fun sendDisplayConfigTo(pairingId: String, config: DisplayConfig) {
        enqueue(pairingId, type = LinkMessage.DISPLAY, display = config)
    }

    /** Pushes the QR, the logo and the display settings to one counter. */
    suspend fun sendDisplayEverything(pairingId: String) {
        val s = settings.current()
        if (s.ownerQrPayload.isNotBlank()) sendQrTo(pairingId, s.ownerQrPayload)
        logos.ownerLogo()?.let { sendLogoTo(pairingId, it) }
        sendDisplayConfigTo(pairingId, displayConfigOf(s))
    }

    fun displayConfigOf(s: AppSettings) = DisplayConfig(
        welcome = s.welcomeText,
        greeting = s.greetingText,
        showNames = s.displayShowNames,
        accountName = s.ownerAccountName,
        accountNumber = s.ownerAccountNumber,
        bankLabel = s.ownerBankLabel,
        // A blank second QR travels as absent.
        second = s.ownerQr2Payload.takeIf { it.isNotBlank() }?.let { payload ->
            SecondQr(payload, s.ownerAccountName2, s.ownerAccountNumber2, s.ownerBankLabel2)
        },
    )

    suspend fun sendCheck() {
        store.ofSide(PairingSide.OWNER).forEach { enqueue(it.id, type = LinkMessage.CHECK) }
    }

    // ---------------------------------------------------------------- heartbeat

    suspend fun sendHeartbeat(status: OwnerStatus) {
        store.ofSide(PairingSide.OWNER).forEach { sendHeartbeatTo(it.id, status) }
    }

    /** Heartbeats are sent directly, not queued. */
    suspend fun sendHeartbeatTo(pairingId: String, status: OwnerStatus) {
        withContext(Dispatchers.IO) {
            val pairing = store.get(pairingId) ?: return@withContext
            // A heartbeat uses a seq from the same counter as queued messages, so seqs stay unique
            // per pairing.
            val seq = store.takeSeq(pairingId) ?: return@withContext
            try {
                val body = LinkJson.seal(
                    pairing.keyBytes, pairing.topic,
                    LinkMessage(seq = seq, ts = System.currentTimeMillis(), type = LinkMessage.HEARTBEAT, status = status),
                )
                NtfyClient(pairing.server, pairing.token).publish(pairing.topic, body)
                store.modify(pairingId) { it.copy(lastSentAt = System.currentTimeMillis(), lastError = null) }
            } catch (e: Exception) {
                store.modify(pairingId) { it.copy(lastError = e.message ?: e.javaClass.simpleName) }
                relayRefused(e)
            }
        }
    }

    // ---------------------------------------------------------------- unpair

    /**
     * Tells the counter "stand down". Best-effort: one attempt, then forget the pairing
     * regardless.
     */
    suspend fun unpairCounter(pairingId: String) {
        withContext(Dispatchers.IO) {
            val pairing = store.get(pairingId) ?: return@withContext
            val seq = store.takeSeq(pairingId) ?: return@withContext
            runCatching {
                val body = LinkJson.seal(
                    pairing.keyBytes, pairing.topic,
                    LinkMessage(seq = seq, ts = System.currentTimeMillis(), type = LinkMessage.UNPAIR),
                )
                NtfyClient(pairing.server, pairing.token).publish(pairing.topic, body)
            }.onFailure { Log.w(TAG, "Could not notify counter of unpairing", it) }
            // The pairing is forgotten even when the counter could not be told.
            forget(pairingId)
        }
    }

    /** Forgets a pairing entirely on this phone, with its queued and seen messages. */
    suspend fun forget(pairingId: String) {
        store.remove(pairingId)
        dao.deleteOutboxFor(pairingId)
        dao.deleteSeenFor(pairingId)
    }

    internal suspend fun enqueue(
        pairingId: String,
        type: String,
        payment: LinkPayment? = null,
        status: OwnerStatus? = null,
        qr: CounterQr? = null,
        logo: LogoChunk? = null,
        display: DisplayConfig? = null,
    ) {
        val pairing = store.get(pairingId) ?: return
        val seq = store.takeSeq(pairingId) ?: return
        val message = LinkMessage(seq = seq, ts = System.currentTimeMillis(), type = type, payment = payment, status = status, qr = qr, logo = logo, display = display)
        dao.enqueue(
            OutboxEntity(
                pairingId = pairingId,
                body = LinkJson.seal(pairing.keyBytes, pairing.topic, message),
                createdAt = message.ts,
            ),
        )
        wake.trySend(Unit)
    }

    private suspend fun senderLoop() {
        while (scope.isActive) {
            runCatching { flushOutbox() }
                .onFailure { Log.w(TAG, "Outbox flush failed", it) }
            // Wake on new work, or poll every 20 seconds.
            withTimeoutOrNull(20_000L) { wake.receive() }
        }
    }

    /** Sends everything currently deliverable, in order, per pairing. */
    private suspend fun flushOutbox() {
        val now = System.currentTimeMillis()
        val blocked = mutableSetOf<String>()
        dao.outbox().forEach { entity ->
            val pairing = store.get(entity.pairingId)
            // Entries whose pairing is gone, or older than 24 hours, are deleted without being
            // sent.
            if (pairing == null || now - entity.createdAt > MAX_MESSAGE_AGE) {
                dao.deleteOutbox(entity.id)
                return@forEach
            }
            // The expiry check comes first, so old entries are dropped even for a pairing that is
            // blocked. After one failed send, later entries for that pairing wait for the next
            // pass, which keeps them in order.
            if (entity.pairingId in blocked) return@forEach
            try {
                NtfyClient(pairing.server, pairing.token).publish(pairing.topic, entity.body)
                dao.deleteOutbox(entity.id)
                store.modify(pairing.id) { it.copy(lastSentAt = System.currentTimeMillis(), lastError = null) }
            } catch (e: Exception) {
                blocked.add(entity.pairingId)
                store.modify(pairing.id) { it.copy(lastError = e.message ?: e.javaClass.simpleName) }
                relayRefused(e)
            }
        }
    }

    // ---------------------------------------------------------------- receiver

    /**
     * One receive loop per COUNTER-side pairing (an owner never listens to its own messages),
     * restarted whenever those pairings or the link setting change.
     */
    private suspend fun receiverSupervisor() {
        combine(
            settings.settings.map { it.linkEnabled }.distinctUntilChanged(),
            store.pairings.counterRelays().distinctUntilChanged(),
        ) { linkOn, relays -> if (linkOn) relays else emptyList() }
            .distinctUntilChanged()
            .collectLatest { relays ->
                _connected.value = emptySet()
                coroutineScope {
                    // Only the id is used. Server and token are in the triple so that changing
                    // either restarts the loop.
                    launchReceiveLoops(relays, this@LinkManager)
                }
            }
    }

    /**
     * Keeps a connection to one pairing's relay, resuming from the last handled event id,
     * with a growing pause between failed attempts.
     */
    internal suspend fun receiveLoop(pairingId: String) {
        var delayMs = 2_000L
        while (true) {
            val current = store.get(pairingId) ?: return
            val epochAtStart = networkEpoch.value
            val backoff = Ref.LongRef().apply { element = delayMs }
            try {
                // With no event handled yet, the connection resumes 10 minutes before the pairing
                // was made, as unix seconds. For example, createdAt 1_700_000_600_000 gives
                // "1700000000".
                val since = current.lastEventId ?: ((current.createdAt - 10 * 60_000) / 1000).toString()
                // The relay clock is taken from open/keepalive events only (a replayed message
                // carries its old time), and the stream is cut when the network changes. Once the
                // relay opens the stream, the next failure starts from the shortest pause.
                coroutineScope { runReceiveLoop(current, since, this@LinkManager, pairingId, backoff, epochAtStart) }
            } catch (e: CancellationException) {
                // On cancellation the connection state is cleared here, because the lines below
                // the try are skipped.
                _connected.value = _connected.value - pairingId
                relayClock.remove(pairingId)
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Relay connection lost", e)
            }
            delayMs = backoff.element
            _connected.value = _connected.value - pairingId
            relayClock.remove(pairingId)
            // The network changed meanwhile: reconnect at once, fresh backoff.
            if (networkEpoch.value != epochAtStart) {
                delayMs = 2_000L
                continue
            }
            // Exponential backoff, capped, and cut short when the network comes back.
            val woken = withTimeoutOrNull(delayMs) {
                networkEpoch.first { it != epochAtStart }
            }
            // The pause doubles after each failure: 2, 4, 8, 16, 32, then 60 seconds at most. A
            // network change resets it to 2 seconds.
            delayMs = if (woken != null) 2_000L else (delayMs * 2).coerceAtMost(60_000L)
        }
    }

    internal suspend fun handleMessage(pairingId: String, event: NtfyEvent) {
        val pairing = store.get(pairingId) ?: return
        val body = event.message ?: return
        val now = System.currentTimeMillis()

        val message = try {
            LinkJson.open(pairing.keyBytes, pairing.topic, body)
        } catch (e: LinkCryptoException) {
            // A message that cannot be opened still advances lastEventId, so it is not fetched
            // again on every reconnect.
            store.modify(pairingId) { it.copy(lastEventId = event.id) }
            return
        } catch (e: Exception) {
            store.modify(pairingId) { it.copy(lastEventId = event.id) }
            return
        }

        // Age by the relay's clock, carried forward by elapsed time, when it is known;
        // otherwise by the message's own timestamp.
        val relayNow = relayClock[pairingId]?.let { it + SystemClock.elapsedRealtime() }
        val byRelayClock = relayNow != null && event.time > 0
        // For example, relayNow 1_010_000 and event.time 1_000 give sentAgo 10_000 ms. A negative
        // gap from clock skew counts as 0.
        val sentAgo = (if (relayNow != null && event.time > 0) relayNow - event.time * 1000 else now - message.ts)
            .coerceAtLeast(0)
        val fresh = sentAgo < MAX_MESSAGE_AGE

        // The bookkeeping finishes even if the connection is cancelled meanwhile.
        withContext(NonCancellable) {
            // markSeen returns -1 when this pairing's seq is already recorded. Such a repeat, like
            // a stale message, only moves lastEventId forward and is never acted on twice.
            val firstSeen = dao.markSeen(SeenEntity(pairingId, message.seq, now)) != -1L
            if (!fresh || !firstSeen) {
                store.modify(pairingId) { it.copy(lastEventId = event.id) }
                return@withContext
            }
            val handled = try {
                act(pairing, message, sentAgo, byRelayClock, now)
            } catch (e: Exception) {
                val key = "$pairingId:${message.seq}"
                val tries = (failures[key] ?: 0) + 1
                if (tries >= 3) {
                    failures.remove(key)
                    ErrorLog.record(context, "a message from the owner phone, skipped after 3 tries", e)
                    true
                } else {
                    failures[key] = tries
                    ErrorLog.record(context, "handling a message from the owner phone", e)
                    // The seen mark is undone and the error rethrown. That ends the subscription
                    // while lastEventId still points before this event, so the reconnect fetches
                    // it again for another try. On the third failure the message counts as handled
                    // and is skipped.
                    dao.unmarkSeen(pairingId, message.seq)
                    throw e
                }
            }
            // False means the message was "unpair" and the pairing is already gone, so nothing
            // more is written for it.
            if (!handled) return@withContext
            store.modify(pairingId) {
                it.copy(
                    lastEventId = event.id,
                    lastHeartbeatAt = maxOf(it.lastHeartbeatAt, now - sentAgo),
                    ownerStatus = message.status ?: it.ownerStatus,
                )
            }
            // Seen records are kept for 48 hours, twice MAX_MESSAGE_AGE. Any message still fresh
            // enough to act on therefore still has its seen record, and repeats are caught.
            dao.forgetSeenBefore(now - 48 * 3_600_000L)
        }
    }

    /** Acts on one message; false when the message dropped the pairing. */
    private suspend fun act(
        p: Pairing,
        message: LinkMessage,
        sentAgo: Long,
        byRelayClock: Boolean,
        now: Long,
    ): Boolean {
        val s = settings.current()

        // The owner phone had gone silent; announce its return if the message is recent.
        val lastHeard = maxOf(p.lastHeartbeatAt, p.createdAt)
        // lastHeartbeatAt of 0 means nothing was heard yet, so there is no return to announce.
        // Silence is measured from the pairing's creation when that is later.
        if (p.lastHeartbeatAt > 0 && sentAgo < SPEAK_WINDOW &&
            now - lastHeard > CheckIn.silentAfterMs(p.ownerStatus)
        ) {
            announcer.speakText("The owner phone is connected again.", s)
            Notifications.clearAlert(context)
        }

        when (message.type) {
            LinkMessage.UNPAIR -> {
                forget(p.id)
                return false
            }
            LinkMessage.PAYMENT -> {
                val pay = message.payment ?: return true
                val labelledAccount = listOfNotNull(
                    pay.account?.let { "To account $it" },
                    "Sent by ${p.peerName}",
                ).joinToString(" \u00b7 ")
                val event = PaymentEvent("link", pay.bankName, pay.amountMinor, pay.currency, pay.sender, labelledAccount, pay.receivedAt)
                // Age of the payment itself: by the relay's clock when known, else by this phone's.
                val ageMs = if (byRelayClock) {
                    // message.ts and receivedAt both come from the owner phone's clock. Their gap
                    // is the time the payment waited there, which is added to the relay-measured
                    // transit time.
                    sentAgo + (message.ts - pay.receivedAt).coerceAtLeast(0)
                } else {
                    // Without a relay clock the two phones' clocks are compared; a counter clock
                    // that runs behind gives an age of zero, not a negative one.
                    (now - pay.receivedAt).coerceAtLeast(0)
                }
                // Past LATE_SPEAK_LIMIT (2 hours) the payment is saved as not announced, whatever
                // the settings say.
                val mute = if (ageMs > LATE_SPEAK_LIMIT) "arrived too late to announce" else AnnouncePolicy.muteReason(pay.amountMinor, s)
                payments.save(event, mute == null)
                if (mute == null) {
                    // A late payment is announced with the time it arrived.
                    val at = if (ageMs > SPEAK_WINDOW) {
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(pay.receivedAt))
                    } else {
                        null
                    }
                    announcer.announce(event, s, at)
                }
            }
            LinkMessage.QR -> {
                // A missing payload returns from act and leaves the stored QR unchanged.
                val parsed = runCatching { PayMvQrParser.parse(message.qr?.payload ?: return true) }
                if (parsed.isSuccess) {
                    val qr = parsed.getOrThrow()
                    settings.update { it.copy(ownerQrPayload = qr.payload, ownerQrAt = now) }
                } else {
                    Log.w(TAG, "Ignored an invalid QR from ${p.peerName}: ${parsed.exceptionOrNull()?.message}")
                }
            }
            LinkMessage.LOGO -> {
                val chunk = message.logo ?: return true
                // A total of 0 is the removal chunk built by LogoChunks.removal.
                if (chunk.total == 0) {
                    logos.removeCounterLogo()
                    settings.update { it.copy(counterLogoAt = now) }
                } else {
                    // Null until every chunk of this logo id has arrived.
                    val complete = logoAssembler.add(chunk) ?: return true
                    if (logos.saveCounterLogo(complete)) {
                        settings.update { it.copy(counterLogoAt = now) }
                    } else {
                        Log.w(TAG, "Ignored an invalid logo from ${p.peerName}")
                    }
                }
            }
            LinkMessage.CHECK -> {
                if (sentAgo <= SPEAK_WINDOW && AnnouncePolicy.muteReason(Long.MAX_VALUE, s) == null) {
                    announcer.speakText(PaymentProcessor.CHECK_PHRASE, s)
                }
            }
            LinkMessage.DISPLAY -> {
                val config = message.display?.sanitized() ?: return true
                // A second QR that does not parse is dropped on its own.
                val validSecond = config.second?.takeIf { second ->
                    runCatching { PayMvQrParser.parse(second.payload) }.isSuccess
                }
                // Only a second QR that was sent and failed to parse is logged. When none was sent
                // it is off here too.
                if (config.second != null && validSecond == null) {
                    Log.w(TAG, "Ignored an invalid second QR from ${p.peerName}")
                }
                settings.update {
                    it.copy(
                        ownerAccountName = config.accountName,
                        ownerAccountNumber = config.accountNumber,
                        ownerBankLabel = config.bankLabel,
                        // Off or missing on the owner's phone means off here too.
                        ownerQr2Payload = validSecond?.payload ?: "",
                        ownerAccountName2 = validSecond?.accountName ?: "",
                        ownerAccountNumber2 = validSecond?.accountNumber ?: "",
                        ownerBankLabel2 = validSecond?.bankLabel ?: "",
                        greetingText = config.greeting,
                        welcomeText = config.welcome,
                        displayShowNames = config.showNames,
                    )
                }
            }
        }
        return true
    }

    companion object {
        private const val TAG = "LinkManager"
        /** A message older than this is not acted on, and a queued one is dropped. */
        const val MAX_MESSAGE_AGE = 86_400_000L
        /** Within this, a message is recent enough to be spoken without its time. */
        const val SPEAK_WINDOW = 300_000L
        /** A payment older than this is saved but not announced. */
        const val LATE_SPEAK_LIMIT = 7_200_000L
    }
}
