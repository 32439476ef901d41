/*
 * Pairs the owner UI with a real counter-side CounterPairing and then manages that device. The
 * counter side runs against its own PairingStore and talks over the relay. The test reads the
 * pairing code off the owner's screen and submits it on the counter side. After pairing, the test
 * renames, resends and unpairs through the options menu. Finally it reads the counter's topic to
 * check the messages in order. A second test checks that pairing first connects the shop and
 * rejects a foreign QR.
 */
package app.calroren.ui

import android.content.ContextWrapper
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.calroren.RELAY
import app.calroren.link.CounterPairing
import app.calroren.link.PairingSide
import app.calroren.link.PairingState
import app.calroren.link.PairingStore
import app.calroren.testGraph
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Counter devices: pairing a real counter side by its QR, then rename, resend and unpair. */
@RunWith(RobolectricTestRunner::class)
class OwnerDevicesTest : OwnerKit() {
    private fun options(name: String) {
        rule.onNodeWithContentDescription("Options for $name").performClick()
        // Idling lets the popup menu's items exist before they are tapped.
        rule.waitForIdle()
    }

    @Test fun devicesPairRenameResendAndUnpair() {
        // A random key gives each run a fresh account, which the POST registers as active on the
        // relay.
        val key = "tk_t5" + UUID.randomUUID().toString().replace("-", "")
        post("$RELAY/admin/account", """{"key":"$key","state":"active"}""")
        start { it.copy(relayServer = RELAY, relayToken = key) }
        // The counter's side runs the app's own pairing code against a pairing file of its own.
        val dir = File(app.cacheDir, "counter-" + UUID.randomUUID()).apply { mkdirs() }
        // Overriding filesDir keeps the counter's pairing file apart from the owner's.
        val store = PairingStore(object : ContextWrapper(app) { override fun getFilesDir() = dir })
        val till = CounterPairing(RELAY, null, "Till 2", store, testGraph.scope).apply { start() }
        tap("Counter devices", "Pair a counter device")
        // The scanner is answered with the counter's own pairing QR, taken from its ShowCode
        // state.
        answer(Intent().putExtra("SCAN_RESULT", (till.state.value as PairingState.ShowCode).qr))
        see("Type this code on Till 2")
        rule.waitUntil(20_000) { till.state.value is PairingState.EnterCode }
        // The code is found by scanning every text node that contains a space for the pattern "ddd
        // ddd"; its spaces are removed before it is submitted.
        val code = rule.onAllNodesWithText(" ", substring = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .first { Regex("\\d{3} \\d{3}").matches(it.text) }.text
        till.submitCode(code.replace(" ", ""))
        see("Counter paired")
        see("Till 2")
        rule.waitUntil(20_000) { till.state.value == PairingState.Done }
        // single() fails unless exactly one counter-side pairing was stored.
        val counter = store.ofSide(PairingSide.COUNTER).single()

        options("Till 2")
        tap("Rename")
        type("Name", "Front till")
        tap("Save")
        gone("Rename counter")
        see("Front till")
        options("Front till")
        tap("Resend gateway display")
        see("Display sent again")
        options("Front till")
        tap("Unpair")
        see("Unpair Front till?")
        tap("Unpair")
        see("No devices paired yet.")
        gone("Unpair Front till?")
        val got = received(counter) { it.type == "unpair" }.map { it.type }
        // The counter should receive a heartbeat, a display on pairing, a second display from the
        // resend, then the unpair, in that order.
        assertEquals(listOf("heartbeat", "display", "display", "unpair"), got)
    }

    @Test fun pairingConnectsTheShopFirstThenRefusesAnotherCode() {
        start()
        tap("Counter devices", "Pair a counter device")
        see("Connect first")
        type("Shop name", "Ali Store")
        type("Phone number", "7771234")
        tap("Connect")
        // Connecting obtains a relay token and then opens the scanner for a result; the test waits
        // for that scanner.
        rule.waitUntil(20_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        assertTrue(settings().relayToken.isNotBlank())
        answer(Intent().putExtra("SCAN_RESULT", "https://example.com/menu"))
        see("Not a Payment Announcer pairing code")
        // A foreign URL stores no pairing.
        assertTrue(testGraph.pairings.pairings.value.isEmpty())
    }
}
