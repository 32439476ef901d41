/*
 * Tests the owner's Advanced screen and the pages behind it through OwnerKit's helpers. advanced()
 * opens Settings, taps the version line seven times, then taps any further labels it is given. The
 * tests check that the relay is validated before it is saved, that rules can be updated, reset,
 * imported, shared and refused, and that diagnostics can record, share and clear samples. The
 * tall-screen qualifier lets each page fit whole.
 */
package app.calroren.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.calroren.RELAY
import app.calroren.SITE
import app.calroren.listener.PaymentProcessor
import app.calroren.testGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Advanced (seven taps on the version line) and the rules and diagnostics pages behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class OwnerAdvancedTest : OwnerKit() {
    /**
     * Waits for "Relay server" before tapping further, so the later taps land on the Advanced
     * page.
     */
    private fun advanced(vararg then: String) {
        start()
        tap("Settings")
        see("Version 0.1.0")
        repeat(7) { rule.onNodeWithText("Version 0.1.0").performClick() }
        see("Relay server")
        tap(*then)
    }

    /** The text a share sheet the app just opened carries. */
    private fun shared(): String =
        started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    @Test fun advancedChecksTheRelayBeforeSaving() {
        advanced()
        type("Server", "http://localhost:8443")
        // An http address leaves Save disabled.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        type("Server", SITE)
        tap("Save")
        // SITE answers the relay check with 404, so nothing is saved.
        see("The relay answered with an error (404)")
        type("Server", "https://localhost:1")
        tap("Save")
        see("Can't reach this relay")
        // After both failures the relay server is still the value seeded before the test.
        assertEquals("https://notify-host.example", settings().relayServer)
        type("Server", RELAY)
        type("Access key", "tk_t5advanced")
        tap("Save")
        see("Saved")
        // Saving is asynchronous, so this waits for both the server and the key to be stored.
        rule.waitUntil(20_000) { settings().relayServer == RELAY && settings().relayToken == "tk_t5advanced" }
    }

    @Test fun rulesUpdateResetImportAndShare() {
        advanced("Bank rules")
        see("Built-in rules · version 1")
        type("Signed rules address (https://…)", "$SITE/rules/parser_rules.json")
        tap("Update from address")
        see("Updated to version 2")
        see("Custom rules · version 2")
        tap("Go back to the built-in rules", "Reset")
        see("Built-in rules · version 1")
        tap("Import file")
        // The bundled JSON gets version 3 by plain text replacement, which depends on the exact
        // spacing "\"version\": 1,".
        pick(testGraph.rules.bundledJson().replace("\"version\": 1,", "\"version\": 3,").toByteArray())
        see("Installed version 3")
        see("Custom rules · version 3")
        tap("Share current rules")
        assertTrue(shared().contains("\"version\": 3,"))
    }

    @Test fun rulesRefuseABadFileAndAMissingAddress() {
        advanced("Bank rules", "Import file")
        // A file with version 9 and an empty banks list is refused.
        pick("""{"version": 9, "banks": []}""".toByteArray())
        see("Not installed:")
        type("Signed rules address (https://…)", "$SITE/rules/missing.json")
        tap("Update from address")
        see("Not updated: Server answered HTTP 404")
        // The failed update leaves the built-in rules in place.
        see("Built-in rules · version 1")
    }

    @Test fun diagnosticsShowStatusBankAppsAndRecordShareAndClearSamples() {
        advanced("Diagnostics")
        see("Needed to read bank notifications")
        see("Bank of Maldives")
        see("Not installed")
        tap("Record bank notifications")
        rule.waitUntil(20_000) { settings().recordSamples }
        val now = System.currentTimeMillis()
        // A notification from a package outside the bank list is recorded as a sample and labelled
        // as not a bank app.
        testGraph.processor.submit(PaymentProcessor.Incoming("com.example.chat", "k1", now, "Chat", listOf("Lunch?"), now))
        see("Not a configured bank app")
        tap("Share samples")
        assertTrue(shared().contains("com.example.chat"))
        tap("Clear")
        see("Clear all samples?")
        // The first "Clear" is the page's button; onLast takes the confirm button in the dialog.
        rule.onAllNodesWithText("Clear").onLast().performClick()
        see("No samples yet.")
    }
}
