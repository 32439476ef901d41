/*
 * Runs owner–counter pairing and the messages between them end to end in one process, through the
 * relay at RELAY. pair signs up for a shop key and starts a CounterPairing. It hands that
 * pairing's offer QR to an OwnerPairing, feeds the owner's comparison code back to the counter,
 * and waits until both sides are Done and the counter is connected with an owner status. await
 * polls a condition while idling the main looper. startSpeech reaches into the announcer by
 * reflection and marks its engine ready, so spoken lines can be read. The tests then check the
 * filed pairings, each message type, wrong-code handling and late payments.
 */
package app.calroren.link

import android.speech.tts.TextToSpeech
import app.calroren.AppGraph
import app.calroren.RELAY
import app.calroren.SITE
import app.calroren.announce.Announcer
import app.calroren.core.PaymentEvent
import app.calroren.core.link.DisplayConfig
import app.calroren.core.link.EasyPos
import app.calroren.core.link.LinkCrypto
import app.calroren.core.link.OwnerStatus
import app.calroren.core.link.PairingOffer
import app.calroren.core.link.SecondQr
import app.calroren.core.CoreTest.Companion.payMvQr
import app.calroren.data.PaymentEntity
import app.calroren.freshSettings
import app.calroren.testGraph
import app.calroren.ui.pairCounterScan
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Random
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/** Waits for [done], running the main looper meanwhile (text-to-speech reports there). */
private fun await(what: String, timeoutMs: Long = 40_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // fail throws, so the loop ends here on timeout, with a message that names what was
        // awaited.
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        // Runs pending main-thread work on each pass, so callbacks posted there can make done()
        // true.
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
}

/** The announcer's text-to-speech engine, started as the platform would; returns what it speaks. */
private fun startSpeech(announcer: Announcer): () -> List<String> {
    // Reads the private field engine of Announcer, then the field tts inside it. Renaming either
    // field breaks this helper and every test that uses it.
    val engine = Announcer::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(announcer)
    val tts = engine.javaClass.getDeclaredField("tts").apply { isAccessible = true }.get(engine) as TextToSpeech
    // Calls the init listener with SUCCESS, as a ready engine would.
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    // Returns a reader rather than a snapshot, so each call sees every line spoken so far.
    return { shadowOf(tts).spokenTextList }
}

/**
 * Both builds' halves in one process: a counter offers, the owner (with a shop key from the relay's
 * signup) scans it, the counter types the owner's code, and both file the pairing. Then the owner
 * sends its status and display as the app does after a scan.
 */
private data class Paired(val owner: Pairing, val counter: Pairing, val key: String)

private fun pair(g: AppGraph = testGraph): Paired {
    /**
     * A signup call against the relay configured for SITE. The returned string is the shop key
     * that the owner side passes on.
     */
    val key = EasyPos.appConfig(SITE).let { EasyPos.signup(it.relayUrl, it.signupToken, "T2 shop", "7770002") }
    val counter = CounterPairing(RELAY, null, "Till 1", g.pairings, g.scope).apply { start() }
    /**
     * After start the counter should be in ShowCode. The cast throws if it is not, which fails the
     * test at once.
     */
    val offer = (counter.state.value as PairingState.ShowCode).qr
    val owner = OwnerPairing(offer, "Owner", key, RELAY, g.pairings, g.scope) { pairCounterScan(g, g.appContext, it) }
    owner.start()
    /**
     * Both sides must reach their middle states before the code is read: the owner shows it in
     * Compare, and the counter waits for it in EnterCode.
     */
    await("the code") { owner.state.value is PairingState.Compare && counter.state.value is PairingState.EnterCode }
    counter.submitCode((owner.state.value as PairingState.Compare).code)
    /**
     * Each side files one pairing in the shared store, which the single() calls below require.
     */
    await("both pairings") { owner.state.value == PairingState.Done && counter.state.value == PairingState.Done }
    val o = g.pairings.ofSide(PairingSide.OWNER).single()
    val c = g.pairings.ofSide(PairingSide.COUNTER).single()
    /**
     * The counter listening and an owner status arriving show that messages flow, not only that
     * the handshake finished.
     */
    await("the counter's connection and the owner's status") {
        g.link.connected.value.isNotEmpty() && g.pairings.get(c.id)?.ownerStatus != null
    }
    return Paired(o, c, key)
}

/**
 * Takes the first value the payment query emits over all times, from 0 to Long.MAX_VALUE.
 */
private fun payments(): List<PaymentEntity> = runBlocking { testGraph.payments.between(0, Long.MAX_VALUE).first() }

private fun logoPng(): ByteArray {
    // A fixed seed gives the same image on every run. Random pixel colours compress poorly, so the
    // PNG stays large for its 48×48 size.
    val random = Random(4)
    val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 48) for (y in 0 until 48) image.setRGB(x, y, random.nextInt())
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * MVR 500.00 is 50_000 minor units. The masked account at the end of the text reappears in the
     * counter's stored record.
     */
    private val payment = PaymentEvent("bml", "Bank of Maldives", 50_000, "MVR", "ALI", "received MVR 500 to 7730•••661", System.currentTimeMillis())

    @Test fun ownerAndCounterPairThroughTheRelay() {
        freshSettings { it.copy(chime = false) }
        val (owner, counter, key) = pair()
        // Topic and key match across both sides, so each can read what the other seals.
        assertEquals(listOf(owner.topic, owner.key), listOf(counter.topic, counter.key))
        // The relay grant hands the owner's server and shop key to the counter.
        assertEquals(listOf(RELAY, key), listOf(counter.server, counter.token))
        assertEquals(listOf("Till 1", "Owner"), listOf(owner.peerName, counter.peerName))
        // Both survive a restart.
        val link: (Pairing) -> List<Any?> = { listOf(it.id, it.side, it.peerName, it.server, it.token, it.topic, it.key) }
        // A new PairingStore reads the file afresh, so this checks what was written rather than
        // the in-memory list.
        assertEquals(listOf(owner, counter).map(link), PairingStore(testGraph.appContext).pairings.value.map(link))
        // Only the counter side listens.
        assertEquals(setOf(counter.id), testGraph.link.connected.value)
    }

    @Test fun everyLinkMessageActsOnTheCounter() = runBlocking {
        freshSettings { it.copy(chime = false) }
        val g = testGraph
        val spoken = startSpeech(g.announcer)
        val (owner, counter) = pair(g)
        val qr = payMvQr("ALI HASSAN")
        val qr2 = payMvQr("SHOP")
        val logo = logoPng()
        g.link.sendQr(qr)
        g.link.sendDisplayConfig(DisplayConfig("Welcome!", "Thank you", false, "ALI HASSAN", "7730-000", "BML", SecondQr(qr2, "SHOP", "7", "MIB")))
        g.link.sendLogo(logo)
        g.link.sendPayment(payment)
        g.link.sendCheck()
        g.link.sendHeartbeat(OwnerStatus(true, 123L, 300_000L))
        // Waits for the heartbeat's lastPaymentAt of 123 and at least two spoken lines, one for
        // the payment and one for the check.
        await("every message") {
            g.pairings.get(counter.id)?.ownerStatus?.lastPaymentAt == 123L && spoken().size >= 2
        }
        val s = g.settings.current()
        assertEquals(listOf(qr, "Welcome!", "Thank you", false, "ALI HASSAN", "7730-000", "BML"),
            listOf(s.ownerQrPayload, s.welcomeText, s.greetingText, s.displayShowNames, s.ownerAccountName, s.ownerAccountNumber, s.ownerBankLabel))
        assertTrue(s.ownerQrAt > 0 && s.counterLogoAt > 0)
        assertNotNull(g.logos.counterLogo())
        assertEquals(qr2, s.ownerQr2Payload)
        // Exactly one payment row, announced, whose text names the account ending from the owner's
        // text and the owner's peer name.
        assertEquals(listOf(Triple(50_000L, true, "To account 7730•••661 · Sent by Owner")), payments().map { Triple(it.amountMinor, it.announced, it.rawText) })
        // 50_000 minor units are spoken as five hundred rufiyaa, and sendCheck gives the second
        // line.
        assertEquals(listOf("Payment received. Five hundred rufiyaa.", "Payment received. Please check the amount in the bank app."), spoken())

        // A message after a silence longer than the owner's check-ins says it is back.
        val tenMinutesAgo = System.currentTimeMillis() - 600_000
        // Backdating both the heartbeat and createdAt by 600_000 ms, ten minutes, means neither a
        // recent check-in nor a new pairing accounts for the gap.
        g.pairings.modify(counter.id) { it.copy(lastHeartbeatAt = tenMinutesAgo, createdAt = tenMinutesAgo) }
        g.link.sendCheck()
        // Four lines in all, and the return notice is read at index 2, so it is spoken before the
        // line for the check that triggered it.
        await("the return") { spoken().size == 4 }
        assertEquals("The owner phone is connected again.", spoken()[2])

        // A reconnect from the start replays every message: none acts twice.
        g.pairings.modify(counter.id) { it.copy(lastEventId = null) }
        g.link.onNetworkAvailable()
        g.link.sendLogo(null)
        await("the logo removal") { g.logos.counterLogo() == null }
        g.link.unpairCounter(owner.id)
        // unpairCounter leaves the shared store empty, with neither side's pairing left.
        await("the unpairing") { g.pairings.pairings.value.isEmpty() }
        // Still one payment and four spoken lines, so the replayed payment, check and return each
        // acted only once.
        assertEquals(1, payments().size)
        assertEquals(4, spoken().size)
    }

    @Test fun pairingRefusesBadCodesAndWrongNumbers() {
        freshSettings()
        val g = testGraph
        // Owners with a null shop key and an empty completion callback.
        fun owner(scanned: String) = OwnerPairing(scanned, "Owner", null, RELAY, g.pairings, g.scope) {}.apply { start() }
        val notACode = owner("https://example.com/pay")
        // An offer built by PairingOffer with a fresh random id and the short value "AAAA". It
        // reads as an offer but is refused as damaged.
        val damaged = owner(PairingOffer(RELAY, null, "pp_" + LinkCrypto.randomId(), "AAAA", "Till", true).toUri())
        await("both refusals") { notACode.state.value is PairingState.Failed && damaged.state.value is PairingState.Failed }
        assertEquals(PairingState.Failed("Not a Payment Announcer pairing code"), notACode.state.value)
        assertEquals(PairingState.Failed("That pairing code is damaged. Show a new one on the counter phone."), damaged.state.value)

        val counter = CounterPairing(RELAY, null, "Till", g.pairings, g.scope).apply { start() }
        val ownerSide = owner((counter.state.value as PairingState.ShowCode).qr)
        await("the code") { ownerSide.state.value is PairingState.Compare && counter.state.value is PairingState.EnterCode }
        val code = (ownerSide.state.value as PairingState.Compare).code
        // Adds one to the six-digit code, wraps with modulo one million and pads back to six
        // digits, so it never equals the real code. For example, 041234 becomes 041235 and 999999
        // becomes 000000.
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        counter.submitCode(wrong)
        // Three tries in all, so two remain after the first miss.
        assertEquals(PairingState.EnterCode("Owner", "That's not the code on the owner phone. 2 tries left."), counter.state.value)
        counter.submitCode(wrong)
        counter.submitCode(wrong)
        assertEquals(PairingState.Failed("Wrong code entered 3 times. Start pairing again with a new code."), counter.state.value)
        // The right code arriving after Failed must not revive the pairing. With the owner also
        // cancelled, the store is still empty after the half-second wait.
        counter.submitCode(code)
        ownerSide.cancel()
        Thread.sleep(500)
        assertEquals(emptyList<Pairing>(), g.pairings.pairings.value)
    }

    @Test fun latePaymentsAreAnnouncedWithTheirTimeThenNotAtAll() = runBlocking {
        freshSettings { it.copy(chime = false) }
        val g = testGraph
        val spoken = startSpeech(g.announcer)
        val (_, counter) = pair(g)
        // The relay's clock, read at connect, says the payment was sent [hours] ago. A keepalive
        // in between resets that clock, so the try is repeated.
        fun sentAgo(hours: Long): PaymentEntity {
            repeat(3) {
                // A snapshot of the pairing's relay clock. If the value is the same after the
                // send, the payment's age was judged against the advanced time.
                val clock = g.link.relayClock[counter.id]
                val count = payments().size
                // Advances add up, and the payment's timestamp was fixed when the test class was
                // built. So after sentAgo(1) it is at least an hour old, and after sentAgo(3) at
                // least four.
                ShadowSystemClock.advanceBy(Duration.ofHours(hours))
                runBlocking { g.link.sendPayment(payment) }
                await("the payment") { payments().size == count + 1 }
                if (g.link.relayClock[counter.id] == clock) return payments().first()  // newest first
            }
            throw AssertionError("the relay clock moved with every message (taken from messages, or keepalives came between)")
        }
        // An hour late it is still announced, and spoken as an earlier payment with its time.
        assertTrue(sentAgo(1).announced)
        await("the late announcement") { spoken().isNotEmpty() }
        assertTrue(spoken().single(), spoken().single().startsWith("Earlier payment. Five hundred rufiyaa, received at "))
        // About four hours late it is stored unannounced. Ten rounds of looper idling give any
        // speech time to appear before the count is checked.
        assertFalse(sentAgo(3).announced)
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertEquals(1, spoken().size)
    }
}
