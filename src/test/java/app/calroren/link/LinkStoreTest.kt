/*
 * Checks that link state written by one set of objects is read back by fresh ones built over the
 * same files, as after an app restart. Each test writes through a PairingStore or LinkManager,
 * then builds new instances from the same context and asserts what they see: the pairing and its
 * sequence count, a sealed outbox row that is later sent, an event handled only once, and a
 * counter logo stored and then removed.
 */
package app.calroren.link

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.calroren.RELAY
import app.calroren.core.link.DisplayConfig
import app.calroren.core.link.LinkJson
import app.calroren.core.link.LinkMessage
import app.calroren.core.link.LogoChunks
import app.calroren.core.link.NtfyEvent
import app.calroren.data.LogoStore
import app.calroren.data.PNG
import app.calroren.data.SettingsRepository
import app.calroren.freshSettings
import app.calroren.testGraph
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairings, the outbox, seen records and the received logo, kept across a restart of the app. */
@RunWith(RobolectricTestRunner::class)
class LinkStoreTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A fixed 32-byte key. The same bytes seal events in [event] and are expected back from the
     * store after a reload.
     */
    private val key = ByteArray(32) { it.toByte() }
    /**
     * A random topic for each test instance, so the plain-text search of the pairings file looks
     * for a string that only this pairing could have written.
     */
    private val topic = "pa_" + UUID.randomUUID().toString().replace("-", "")

    /**
     * The id and topic are the same value, so lookups by [topic] in the store and in handleMessage
     * both find this pairing.
     */
    private fun pairing(side: PairingSide) = Pairing(
        id = topic, side = side, peerName = "Front desk", server = RELAY, topic = topic,
        key = PairingStore.encodeKey(key), createdAt = System.currentTimeMillis(),
    )

    /** A LinkManager as a restarted app builds it over the same files; a cancelled [scope] runs none of its loops. */
    private fun link(store: PairingStore, scope: CoroutineScope = CoroutineScope(Job().apply { cancel() })) = LinkManager(
        ctx, SettingsRepository(ctx), LogoStore(ctx), store, LinkDatabase.build(ctx).dao(),
        testGraph.payments, testGraph.announcer, scope,
    )

    /**
     * Builds an event as the relay would deliver it. The message gets the given seq and the
     * current time, then is sealed with [key] for [topic].
     */
    private fun event(id: String, seq: Long, message: LinkMessage) =
        NtfyEvent(id, 0, "message", topic, LinkJson.seal(key, topic, message.copy(seq = seq, ts = System.currentTimeMillis())))

    @Before fun setUp() = freshSettings()

    @Test fun pairingsKeptAcrossRestartWithoutKeyInClear() {
        // Two takeSeq calls on a new pairing are expected to leave nextSeq at 2, which the reload
        // below must see.
        PairingStore(ctx).apply { add(pairing(PairingSide.OWNER)); takeSeq(topic); takeSeq(topic) }
        val again = PairingStore(ctx).get(topic)!!
        assertEquals(2L, again.nextSeq)
        assertArrayEquals(key, again.keyBytes)
        val file = File(ctx.filesDir, "link_pairings.bin")
        // ISO-8859-1 maps every byte to one char, so any content reads without decoding errors,
        // and a plain copy of the topic, the peer name or the encoded key would show up as a
        // substring.
        val raw = file.readText(Charsets.ISO_8859_1)
        assertFalse(raw.contains(topic) || raw.contains("Front desk") || raw.contains(again.key))
        // A damaged file leaves the phone unpaired rather than failing.
        file.writeText("damaged")
        assertEquals(emptyList<Pairing>(), PairingStore(ctx).pairings.value)
    }

    @Test fun queuedMessageKeptSealedAndSentAfterRestart() = runBlocking {
        // The app's own store, so the app's running LinkManager keeps the queued row.
        testGraph.pairings.add(pairing(PairingSide.OWNER))
        link(testGraph.pairings).sendDisplayConfig(DisplayConfig("Welcome to Rifa Store", "Thank you", true))
        val queued = LinkDatabase.build(ctx).dao().outbox().single()
        assertEquals(topic, queued.pairingId)
        // The stored body is sealed, so none of the welcome text appears in it.
        assertFalse(queued.body.contains("Rifa"))

        // SupervisorJob keeps a failure in one child coroutine from cancelling the others while
        // the test waits.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val store = PairingStore(ctx)
        link(store, scope)
        try {
            // lastSentAt stays 0 until a send is recorded. This polls every 100 ms for up to 15 s,
            // and the finally block cancels the scope so the manager's loops stop even on timeout.
            withTimeout(15_000) { while (store.get(topic)!!.lastSentAt == 0L) delay(100) }
        } finally {
            scope.cancel()
        }
        assertNull(store.get(topic)!!.lastError)
        assertEquals(emptyList<OutboxEntity>(), LinkDatabase.build(ctx).dao().outbox())
    }

    @Test fun handledMessageNotActedOnAgainAfterRestart() = runBlocking {
        PairingStore(ctx).add(pairing(PairingSide.COUNTER))
        // Seq 7 is fixed, so the same sealed payload can be replayed below under a new event id.
        val display = event("e1", 7, LinkMessage(0, 0, "display", display = DisplayConfig("Welcome", "Thank you", true)))
        link(PairingStore(ctx)).handleMessage(topic, display)
        assertEquals("Thank you", testGraph.settings.current().greetingText)
        // Clearing the greeting makes a second application visible, because that would set it back
        // to "Thank you".
        testGraph.settings.update { it.copy(greetingText = "") }

        val store = PairingStore(ctx)
        // Same payload and seq but a new event id, e2. The new store still treats it as handled,
        // so the greeting stays empty, yet e2 is recorded as the latest event id.
        link(store).handleMessage(topic, display.copy(id = "e2"))
        assertEquals("", testGraph.settings.current().greetingText)
        assertEquals("e2", store.get(topic)!!.lastEventId)
    }

    @Test fun receivedLogoKeptAcrossRestartUntilRemoved() = runBlocking {
        val store = PairingStore(ctx).apply { add(pairing(PairingSide.COUNTER)) }
        val link = link(store)
        // Each chunk goes out as its own event, with a seq equal to its index. The checks below
        // run only after every chunk has been handled.
        LogoChunks.split(PNG, "logo1").forEachIndexed { i, chunk ->
            link.handleMessage(topic, event("l$i", i.toLong(), LinkMessage(0, 0, "logo", logo = chunk)))
        }
        // A fresh LogoStore reads the logo from disk, and width 1 is the width the test expects
        // from PNG.
        assertEquals(1, LogoStore(ctx).counterLogo()?.width)
        assertTrue(testGraph.settings.current().counterLogoAt > 0)
        // A removal carrying a different name, logo2, and a higher seq, 99, clears the stored
        // logo.
        link.handleMessage(topic, event("r", 99, LinkMessage(0, 0, "logo", logo = LogoChunks.removal("logo2"))))
        assertNull(LogoStore(ctx).counterLogo())
    }
}
