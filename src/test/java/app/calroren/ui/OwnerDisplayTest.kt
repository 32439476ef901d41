/*
 * Tests the counter display page: picking QR and logo images, editing the accounts and messages,
 * and what reaches a paired counter. NATIVE graphics mode makes the generated PNGs decode to real
 * pixels, so their QR codes can be read. The first test builds up two QRs, a logo and messages,
 * then reads the counter's topic to check everything that was sent. The second test checks that
 * blank, non-payment and duplicate images are refused.
 */
package app.calroren.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import app.calroren.core.link.LogoAssembler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The counter display page: what it reads from picked images and sends to the paired counters. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class OwnerDisplayTest : OwnerKit() {
    /**
     * Picks the index-th node with this text when a label repeats, for example one Save or Remove
     * per account.
     */
    private fun click(text: String, index: Int) = rule.onAllNodesWithText(text)[index].performClick()

    @Test fun displayReadsQrsLogoAndTextsAndSendsThemToCounters() {
        start()
        // An owner-side pairing whose topic received() reads later.
        val till = counter()
        tap("Counter display", "Pick QR image")
        pick(qrPng(payMv("ALI STORE", "7730000123456")))
        see("QR saved and sent to counters")
        see("7730000123456")
        tap("Add a second QR")
        pick(qrPng(payMv("ALI CAFE", "7730000654321")))
        see("Account 2")
        tap("Swap order")
        see("Order changed")
        // After the swap, the cafe's QR is account 1.
        assertEquals("ALI CAFE", settings().ownerAccountName)
        // The fields show the swapped accounts once the screen has the new settings.
        rule.waitUntil(20_000) {
            rule.onAllNodesWithText("7730000", substring = true).fetchSemanticsNodes()
                .firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.EditableText) }?.text == "7730000654321"
        }
        // Rename account 1, then remove account 2.
        type("Account name", "CAFE ALI")
        click("Save", 0)
        rule.waitUntil(20_000) { settings().ownerAccountName == "CAFE ALI" }
        // Remove index 1 belongs to account 2; onLast below confirms in the dialog.
        click("Remove", 1)
        see("Remove this QR?")
        rule.onAllNodesWithText("Remove").onLast().performClick()
        gone("Account 2")
        // The logo: pick, then remove.
        tap("Pick logo")
        pick(qrPng("LOGO"))
        see("Change logo")
        // With account 2 gone, Remove index 1 is now the logo's.
        click("Remove", 1)
        see("Pick logo")
        type("Welcome message", "Welcome to Ali's")
        type("After payment", "Thank you")
        tap("Show payer's name", "Save messages")
        // Reads until the display message that carries the new welcome.
        val got = received(till) { it.display?.welcome == "Welcome to Ali's" }
        assertEquals(payMv("ALI STORE", "7730000123456"), got.first { it.type == "qr" }.qr!!.payload)
        // The first qr message carries the store's payload and the last carries the cafe's, in the
        // order they were added.
        assertEquals(payMv("ALI CAFE", "7730000654321"), got.last { it.type == "qr" }.qr!!.payload)
        // The logo's chunks make a whole image on the counter; then its removal follows.
        val logo = LogoAssembler().let { a -> got.mapNotNull { m -> m.logo?.takeIf { it.total > 0 }?.let(a::add) } }
        assertTrue(logo.single().isNotEmpty() && got.last { it.type == "logo" }.logo!!.total == 0)
        val shown = got.last().display!!
        // The final display has the renamed account 1, the cafe's number and the new greeting;
        // showNames ends false after the toggle, and second is null because account 2 was removed.
        assertEquals(listOf("CAFE ALI", "7730000654321", "Thank you", "false", "null"),
            listOf(shown.accountName, shown.accountNumber, shown.greeting, "${shown.showNames}", "${shown.second}"))
    }

    @Test fun displayRefusesImagesWithoutANewPaymentQr() {
        start()
        tap("Counter display", "Pick QR image")
        pick(qrPng(null))
        see("No QR code found in that image.")
        tap("Pick QR image")
        pick(qrPng("https://example.com/menu"))
        see("This isn't a PayMV payment QR.")
        // The refused images leave the first payload empty.
        assertEquals("", settings().ownerQrPayload)
        tap("Pick QR image")
        pick(qrPng(payMv("ALI STORE", "7730000123456")))
        see("Add a second QR")
        tap("Add a second QR")
        pick(qrPng(payMv("ALI STORE", "7730000123456")))
        see("This QR is already added.")
        // A duplicate of account 1 leaves the second payload empty.
        assertEquals("", settings().ownerQr2Payload)
    }
}
