/*
 * Drives MainActivity in the counter role through Compose test APIs, pairing it with an
 * OwnerPairing and a LinkManager in the same process that share one pairing store. Before each
 * test, settings describe a counter with a PIN, and the speech engine is marked ready. pair goes
 * through the staff menu and reads the counter's pairing QR by copying the window's pixels and
 * decoding them. It then starts an OwnerPairing with that offer and types its comparison code on
 * the counter screen. The tests then send from testGraph.link as the owner and check what the
 * counter shows, speaks and stores.
 */
package app.calroren.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.PixelCopy
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.calroren.RELAY
import app.calroren.core.PayMvQrParser
import app.calroren.core.PaymentEvent
import app.calroren.core.PinHasher
import app.calroren.core.link.DisplayConfig
import app.calroren.core.link.OwnerStatus
import app.calroren.core.link.SecondQr
import app.calroren.data.Role
import app.calroren.freshSettings
import app.calroren.link.LinkDatabase
import app.calroren.link.OwnerPairing
import app.calroren.link.Pairing
import app.calroren.link.PairingSide
import app.calroren.link.PairingState
import app.calroren.link.SeenEntity
import app.calroren.service.KeepAliveService
import app.calroren.testGraph
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * A counter paired with an owner through the relay stand-in, both ends in this process: the
 * owner side is the app's own OwnerPairing and LinkManager (it files an OWNER pairing in the same
 * store), the counter side is driven through MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CounterLinkTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looks in the unmerged tree, so text inside merged parents is still found. Fails after [ms].
     */
    private fun see(m: SemanticsMatcher, ms: Long = 20_000) = rule.waitUntil(ms) {
        rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Matches substrings, so a label is found inside longer text.
     */
    private fun see(text: String, ms: Long = 20_000) = see(hasText(text, substring = true), ms)
    private fun gone(m: SemanticsMatcher) = rule.waitUntil(20_000) {
        rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }
    private fun gone(text: String) = gone(hasText(text, substring = true))
    /**
     * Waits first, so a screen that is still loading doesn't fail the click.
     */
    private fun click(text: String) { see(text); rule.onNodeWithText(text).performClick() }
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()
    /**
     * Read from the store on every access, and null once unpaired.
     */
    private val counter: Pairing? get() = testGraph.pairings.ofSide(PairingSide.COUNTER).firstOrNull()
    /**
     * Speech from the most recent engine, the one that counterWithPin marks ready.
     */
    private fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Before fun counterWithPin() {
        freshSettings {
            // startPairing types PIN 2468 to unlock the staff menu.
            it.copy(setupDone = true, role = Role.COUNTER, roleChosen = true, relayServer = RELAY,
                deviceName = "Till T6", pinHash = PinHasher.hash("2468"))
        }
        // Robolectric's text-to-speech never reports its start; do it as the engine would.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** What the owner phone's camera reads off the counter's pairing QR. */
    private fun scanQr(): String {
        see(hasContentDescription("PayMV QR code"))
        // Scrolls the QR into view so it lies inside the copied window.
        rule.onNodeWithContentDescription("PayMV QR code").performScrollTo()
        // The code is drawn once its bitmap is made: look again until the camera can read it.
        var text: String? = null
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            val window = rule.activity.window
            // A full-window bitmap for PixelCopy to fill. Idling the looper lets the copy finish
            // before the pixels are read.
            val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
            ShadowLooper.idleMainLooper()
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            // decode throws when it finds no code. runCatching turns that into null, so waitUntil
            // tries again.
            text = runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text }.getOrNull()
            text != null
        }
        return text!!
    }

    /** The offer the owner phone last scanned. */
    private var offer = ""

    /** Staff menu → Connection → the owner phone scans the offer and shows its code. */
    private fun startPairing(): OwnerPairing {
        rule.onNodeWithContentDescription("Staff menu").performClick()
        rule.onNodeWithText("PIN").performTextInput("2468")
        click("Unlock")
        click("Connection")
        offer = scanQr()
        val owner = OwnerPairing(offer, "Owner T6", null, RELAY, testGraph.pairings, testGraph.scope) {}
        owner.start()
        rule.waitUntil(20_000) { owner.state.value is PairingState.Compare }
        // The counter screen names the owner by the name given to OwnerPairing above.
        see("Type the code shown on Owner T6")
        return owner
    }
    private fun typeCode(code: String) {
        // Clearing first means repeated calls replace the previous code rather than append to it.
        rule.onNodeWithText("Code").performTextClearance()
        rule.onNodeWithText("Code").performTextInput(code)
        click("Pair")
    }

    /** The staff type the owner phone's code. */
    private fun pair() {
        val owner = startPairing()
        typeCode((owner.state.value as PairingState.Compare).code)
        // The counter screen confirms, and the owner's Done state is awaited separately.
        see("Connected to owner phone", 30_000)
        rule.waitUntil(20_000) { owner.state.value == PairingState.Done }
    }

    @Test fun pairsWithOwnerThroughRelay() {
        pair()
        see("Owner T6")
        // The pairing gives the keep-alive service its job, so its start is asked for at once.
        assertEquals(KeepAliveService::class.java.name,
            shadowOf(rule.activity.application).nextStartedService?.component?.className)
        // The counter keeps the relay server from the offer.
        assertEquals(RELAY, counter!!.server)
        // The owner phone and the counter share the link's topic and key.
        val owner = testGraph.pairings.ofSide(PairingSide.OWNER).single()
        assertEquals(owner.topic to owner.key, counter!!.topic to counter!!.key)
    }

    @Test fun wrongCodeThreeTimesFailsAndTryAgainOffersNewCode() {
        val owner = startPairing()
        // The code plus one, modulo one million, padded to six digits, so it is always wrong. For
        // example, 999999 wraps to 000000.
        val wrong = (((owner.state.value as PairingState.Compare).code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        typeCode(wrong)
        see("That's not the code on the owner phone. 2 tries left.")
        typeCode(wrong); typeCode(wrong)
        see("Wrong code entered 3 times")
        // No COUNTER pairing is filed after three misses.
        assertTrue(counter == null)
        click("Try again")
        // Try again shows a new offer that differs from the one scanned first.
        assertNotEquals(offer, scanQr())
    }

    @Test fun ownerUnpairingStandsCounterDown() {
        pair()
        // Unpairing from the owner side sends the counter screen back to Not paired.
        runBlocking { testGraph.link.unpairCounter(testGraph.pairings.ofSide(PairingSide.OWNER).single().id) }
        see("Not paired")
        assertTrue(counter == null)
    }

    @Test fun latePaymentsAreSpokenWithTheirTimeOrSavedSilently() {
        pair()
        val now = System.currentTimeMillis()
        runBlocking {
            // The first payment is three hours old and should be stored silently. The second is
            // ten minutes old and spoken as an earlier payment.
            testGraph.link.sendPayment(PaymentEvent("bml", "BML", 30000, "MVR", null, "", now - 3 * 3_600_000))
            testGraph.link.sendPayment(PaymentEvent("bml", "BML", 20000, "MVR", null, "", now - 600_000))
        }
        rule.waitUntil(20_000) { spoken().any { it.startsWith("Earlier payment. Two hundred rufiyaa, received at") } }
        assertTrue(spoken().none { "Three hundred" in it })
        // Sorted by timestamp, oldest first: 30000 unannounced, then 20000 announced.
        assertEquals(listOf(30000L to false, 20000L to true),
            runBlocking { testGraph.payments.between(0, Long.MAX_VALUE).first() }.sortedBy { it.timestamp }.map { it.amountMinor to it.announced })
    }

    @Test fun showsAndSpeaksWhatOwnerSends() {
        pair()
        // A 40×40 solid red PNG to use as the business logo.
        val logo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        runBlocking {
            testGraph.link.sendQr(payMv("T6 TRADERS", "7730000012345"))
            testGraph.link.sendLogo(logo)
            testGraph.link.sendDisplayConfig(
                DisplayConfig("Welcome to T6", "Thank you\nCome again", true, "T6 SHOP", "7730000099999", "BML",
                    SecondQr(payMv("T6 SECOND", "7730000055555"), "T6 SECOND", "", "MIB")),
            )
        }
        // Two Backs leave the staff screens, and the welcome text is then expected on screen.
        back(); back()
        see("Welcome to T6")
        gone("No payment QR yet")
        see(hasContentDescription("Business logo"))
        see("T6 SHOP"); see("7730000099999"); see("BML"); see("T6 SECOND"); see("MIB")
        // Two QR nodes: the main payment QR and the second QR.
        assertEquals(2, rule.onAllNodes(hasContentDescription("PayMV QR code")).fetchSemanticsNodes().size)
        runBlocking { testGraph.link.sendLogo(null) }
        gone(hasContentDescription("Business logo"))
        // Two payments in a row: each is shown in turn and spoken; then a "check the bank app".
        runBlocking {
            // 12550 minor units show as MVR 125.50, and 5000 as MVR 50.
            testGraph.link.sendPayment(PaymentEvent("bml", "BML", 12550, "MVR", "AHMED ALI", "", System.currentTimeMillis()))
            testGraph.link.sendPayment(PaymentEvent("mib", "MIB", 5000, "MVR", "MARIYAM", "", System.currentTimeMillis()))
            testGraph.link.sendCheck()
        }
        see("Payment received"); see("MVR 125.50"); see("from AHMED ALI"); see("Thank you"); see("Come again")
        see("MVR 50"); see("from MARIYAM")
        // Three lines, one per payment and one for the check, compared by their first three words.
        rule.waitUntil(20_000) { spoken().size == 3 }
        assertEquals(listOf("Payment received. One", "Payment received. Fifty", "Payment received. Please"),
            spoken().map { it.split(" ").take(3).joinToString(" ") })
    }

    @Test fun warnsWhenOwnerGoesSilent() {
        pair()
        back(); back()
        see("Scan the QR code to pay")
        val warning = "Owner phone not connected: check payments in the bank app"
        gone(warning)
        // Ten minutes without a word from an owner checking in every minute (warns after five).
        testGraph.pairings.modify(counter!!.id) {
            it.copy(createdAt = it.createdAt - 600_000, lastHeartbeatAt = System.currentTimeMillis() - 600_000)
        }
        see(warning)
        // A heartbeat reporting access on clears the warning and is spoken as a return.
        runBlocking { testGraph.link.sendHeartbeat(OwnerStatus(true, 0, 60_000)) }
        gone(warning)
        rule.waitUntil(20_000) { "The owner phone is connected again." in spoken() }
        // Heard from, but the owner phone can't read bank notifications.
        runBlocking { testGraph.link.sendHeartbeat(OwnerStatus(false, 0, 60_000)) }
        see(warning)
    }

    @Test fun unpairForgetsOwnerWithItsSeenRows() {
        pair()
        runBlocking { testGraph.link.sendHeartbeat(OwnerStatus(true, 0, 60_000)) }
        rule.waitUntil(20_000) { counter!!.lastHeartbeatAt > 0 }
        val id = counter!!.id
        val db = LinkDatabase.build(testGraph.appContext)
        val dao = db.dao()
        // -1 here and a different value after unpairing show that the seen row (id, 0, 1) exists
        // before Unpair and is gone after it.
        assertEquals(-1L, runBlocking { dao.markSeen(SeenEntity(id, 0, 1)) })
        click("Unpair")
        // The second node with the text Unpair, the one that confirms.
        rule.onAllNodesWithText("Unpair")[1].performClick()
        see("Not paired")
        see(hasContentDescription("PayMV QR code"))
        assertTrue(counter == null)
        assertNotEquals(-1L, runBlocking { dao.markSeen(SeenEntity(id, 0, 1)) })
        db.close()
    }

    /**
     * One TLV field: tag, two-digit length, then value. For example, tlv("53", "462") gives
     * "5303462".
     */
    private fun tlv(tag: String, v: String) = tag + "%02d".format(v.length) + v
    private fun payMv(name: String, number: String): String {
        // The body ends with tag 63 and length 04. The CRC is computed over everything up to and
        // including them, and fills the last four characters.
        val body = tlv("00", "01") + tlv("01", "11") +
            tlv("26", tlv("00", "mv.favara.mpqr") + tlv("01", "MALBMVMV") + tlv("03", number)) +
            tlv("53", "462") + tlv("59", name) + "6304"
        return body + PayMvQrParser.crc16(body)
    }
}
