/*
 * Runs MainActivity as a counter device under Robolectric and checks its screens by their text.
 * Each test seeds settings through counter(), which sets the counter role and the PIN 2468. The
 * helpers wait up to 10 s for a node before they act, because screens follow settings
 * asynchronously. The first test covers the display's placeholder and the PIN prompt. The second
 * walks the staff screens one after another and ends by locking. Both tests read and write
 * testGraph's shared payments, settings and lock.
 */
package app.calroren.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.calroren.RELAY
import app.calroren.core.PayMvQrParser
import app.calroren.core.PaymentEvent
import app.calroren.core.PinHasher
import app.calroren.data.AppSettings
import app.calroren.data.Role
import app.calroren.freshSettings
import app.calroren.testGraph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The counter's display and staff screens, with no owner phone involved. */
@RunWith(RobolectricTestRunner::class)
class CounterScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The unmerged tree counts text that sits inside a merged parent, such as a button's label, as
     * a node of its own.
     */
    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size
    /**
     * Fails the test by timeout if nothing matches within 10 s.
     */
    private fun see(m: SemanticsMatcher) = rule.waitUntil(10_000) { count(m) > 0 }
    /**
     * Matches a substring, so "Powered by" also finds a longer line.
     */
    private fun see(text: String) = see(hasText(text, substring = true))
    private fun click(text: String) {
        see(text)
        // Rows below the fold are scrolled to first; screens that don't scroll refuse, which is fine.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun type(field: String, text: String) {
        // Requiring a set-text action picks the editable field carrying this text, not a label or
        // heading with the same words.
        val m = hasText(field) and hasSetTextAction()
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(m).performTextInput(text)
    }
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()
    private fun counter(t: (AppSettings) -> AppSettings = { it }) = freshSettings {
        t(it.copy(setupDone = true, role = Role.COUNTER, roleChosen = true, relayServer = RELAY, pinHash = PinHasher.hash("2468")))
    }

    @Test fun displayShowsPlaceholderUntilAQrAndOpensMenuBehindPin() {
        counter()
        see("No payment QR yet")
        see("Not paired with the owner phone")
        see("Powered by")
        rule.onNodeWithContentDescription("Staff menu").performClick()
        see("The staff menu is protected by the PIN.")
        rule.onNodeWithContentDescription("Close").performClick()
        see("Scan the QR code to pay")
        // A first QR that doesn't parse leaves the placeholder (and no second QR beside it), not a crash.
        counter { it.copy(welcomeText = "Hello T6", ownerQrPayload = "not a qr at all, just some text", ownerQr2Payload = payMv("SECOND SHOP")) }
        see("Hello T6")
        see("No payment QR yet")
        assertEquals(0, count(hasContentDescription("PayMV QR code")))
    }

    @Test fun staffMenuScreensDoTheirJobs() {
        counter()
        // 12550 in minor units is shown as MVR 125.50 on the staff menu and in today's list.
        runBlocking { testGraph.payments.save(PaymentEvent("bml", "BML", 12550, "MVR", "ALI", "", System.currentTimeMillis()), true) }
        rule.onNodeWithContentDescription("Staff menu").performClick()
        rule.onNodeWithText("PIN").performTextInput("1111")
        click("Unlock")
        see("Wrong PIN")
        rule.onNodeWithText("PIN").performTextInput("2468")
        click("Unlock")
        see("1 payment · MVR 125.50")
        click("Today's payments")
        see("Received today")
        see("MVR 125.50")
        back()
        click("Voice and volume")
        click("Dhivehi")
        back()
        see("Dhivehi · 100%")
        click("Help and support")
        see("Shop name")
        back()
        // Seven taps on the version row open Advanced; the row is scrolled to before every tap
        // because it may lie below the fold.
        repeat(7) { rule.onNodeWithText("Version", substring = true).performScrollTo().performClick() }
        see("Used only when the owner phone is too old")
        click("Diagnostics")
        see("Notification access")
        back()
        see("Advanced")
        back()
        click("Connection")
        see("Pair with the owner phone")
        see(hasContentDescription("PayMV QR code"))
        back()
        click("Change PIN")
        // Changing the PIN takes three steps in order: current PIN, new PIN, then the new PIN
        // again.
        type("Current PIN", "2468"); click("Next")
        type("New PIN", "1357"); click("Next")
        type("New PIN again", "1357"); click("Save PIN")
        see("PIN changed")
        // The PIN is saved asynchronously, so this polls the stored hash until the new PIN
        // verifies.
        rule.waitUntil(10_000) { PinHasher.verify("1357", runBlocking { testGraph.settings.current() }.pinHash) }
        // Losing the unlock drops a staff screen back to the display, not to a PIN prompt over it.
        testGraph.lock.lock()
        see("Scan the QR code to pay")
    }

    /**
     * Builds TLV text in which each field is a tag, a two-digit length and the value, so tlv("53",
     * "462") gives "5303462". Tag 26 nests two fields. The body ends with "6304", and crc16 is
     * computed over the body including those four characters. Values must stay under 100
     * characters to keep the two-digit length.
     */
    private fun payMv(name: String): String {
        fun tlv(tag: String, v: String) = tag + "%02d".format(v.length) + v
        val body = tlv("00", "01") + tlv("01", "11") + tlv("26", tlv("00", "mv.favara.mpqr") + tlv("01", "MALBMVMV")) +
            tlv("53", "462") + tlv("59", name) + "6304"
        return body + PayMvQrParser.crc16(body)
    }
}
