/*
 * Checks the parsing core against the rules the app loaded. Bank and SMS texts become payment
 * events, which are then rendered as an English sentence or a list of Dhivehi voice clips.
 * Non-credits, double amounts and missing amounts are kept apart. It also builds static PayMV QR
 * payloads with their CRC to check reading and refusal, and checks the masking of long digit runs.
 */
package app.calroren.core

import app.calroren.freshSettings
import app.calroren.testGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One EMV tag-length-value field. */
private fun tlv(tag: String, value: String) = tag + value.length.toString().padStart(2, '0') + value

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * Uses the rules held by the running app's graph, so the parser follows whatever rules that
     * graph has loaded.
     */
    private fun parser(): NotificationParser = NotificationParser(testGraph.rules.rules)

    @Test fun bankNotificationBecomesPaymentSpokenInEnglishAndDhivehi() {
        freshSettings()
        val event = parser().parse(
            "mv.com.bml.mib", "BML",
            "You have received MVR 1,250.50 from ALI HASSAN to 7730•••661. Remarks: rent MVR 5", 1L,
        )!!
        // 1,250.50 is kept as 125,050 minor units. The MVR amount inside the remarks does not make
        // the text ambiguous.
        assertEquals(listOf("bml", 125_050L, "MVR", "ALI HASSAN"), listOf(event.bankId, event.amountMinor, event.currency, event.sender))
        assertEquals(
            "Payment received. One thousand two hundred fifty rufiyaa and fifty laari, from ALI HASSAN.",
            Speech.englishSentence(event, includeSender = true),
        )
        // 1,250.50 splits as n1 thousand, then h2 n50 for two hundred fifty rufiyaa, then n50
        // laari. The h-clips give hundreds and the n-clips give the rest below a hundred.
        assertEquals(
            listOf("payment_received", "n1", "thousand", "h2", "n50", "rufiyaa", "and", "n50", "laari"),
            Speech.dhivehiClips(event.amountMinor, event.currency),
        )
        // Every clip the Dhivehi voice may need ships with the app, or it falls back to English.
        assertEquals(emptyList<String>(), testGraph.announcer.missingDhivehiClips)
    }

    @Test fun rulesTellCreditsFromEverythingElse() {
        freshSettings()
        assertEquals(emptyList<String>(), testGraph.rules.rules.validate())
        val p = parser()
        // An SMS app is matched to a bank by its sender name; Rf and $ are aliases.
        val sms = p.parse("com.google.android.apps.messaging", "islamicbank", "Your account is credited with Rf 200 from SHOP ONE.", 1L)!!
        assertEquals(listOf("mib", 20_000L, "MVR", "SHOP ONE"), listOf(sms.bankId, sms.amountMinor, sms.currency, sms.sender))
        // $12.5 reads as 1,250 cents, so a single decimal digit counts as tens of cents.
        assertEquals("USD" to 1_250L, p.parse("mv.com.cbm.mobile", "", "Received $12.5", 1L)!!.let { it.currency to it.amountMinor })
        // Line breaks, tabs and no-break spaces separate words like spaces do.
        assertEquals("ALI HASSAN", p.parse("mv.com.bml.mib", "BML", "Received MVR\u00A0250 from\nALI HASSAN\tto 7730", 1L)!!.sender)
        assertTrue(p.explain("mv.com.bml.mib", "", "MVR 100 debited, received by X", 1L) is ParseResult.Ignored)
        assertTrue(p.explain("com.google.android.apps.messaging", "7771234", "received MVR 10", 1L) is ParseResult.Ignored)
        assertTrue(p.explain("mv.com.bml.mib", "", "Received MVR 10 and MVR 20", 1L) is ParseResult.AmbiguousAmount)
        assertTrue(p.explain("mv.com.bml.mib", "", "Received your transfer", 1L) is ParseResult.CreditWithoutAmount)
        // 1,201 minor units of USD are spoken as twelve dollars and one cent; false leaves the
        // sender out.
        assertEquals("Payment received. Twelve dollars and one cent.", Speech.englishSentence(sms.copy(amountMinor = 1_201, currency = "USD"), false))
        assertEquals(listOf("payment_received", "n50", "laari"), Speech.dhivehiClips(50, "MVR"))
        // 1,234,567 groups as n1 million, h2 n34 thousand, then h5 n67.
        assertEquals(listOf("n1", "million", "h2", "n34", "thousand", "h5", "n67"), Speech.numberClips(1_234_567))
        assertEquals("one thousand billion two million five hundred thousand", NumberWords.english(1_000_002_500_000))
    }

    @Test fun payMvQrIsReadWithAccountNameAndCurrency() {
        freshSettings()
        assertEquals("29B1", PayMvQrParser.crc16("123456789"))  // CRC-16/CCITT-FALSE check value
        val qr = PayMvQrParser.parse(payMvQr("ALI HASSAN"))
        assertEquals(listOf("ALI HASSAN", "7730000123661", "462", "BML"), listOf(qr.accountName, qr.accountNumber, qr.currency, qr.bankLabel))
        // An edited QR, a one-payment QR and a non-PayMV payload are refused.
        for (bad in listOf(payMvQr("ALI HASSAN").replace("ALI", "ALY"), payMvQr("ALI", point = "12"), "hello".repeat(8))) {
            // parse refuses by throwing; runCatching turns the throw into a failure, and the
            // payload serves as the assertion message.
            assertTrue(bad, runCatching { PayMvQrParser.parse(bad) }.isFailure)
        }
        // An account field with a dash still parses, but gives no account number.
        assertNull(PayMvQrParser.parse(payMvQr("ALI", account = "12-34")).accountNumber)
    }

    @Test fun maskingKeepsTheTextAroundDigitRuns() {
        assertEquals("to ••••••••••661 from ALI, ref 12345", Masking.longNumbers("to 7730000123661 from ALI, ref 12345"))
        assertEquals("a ••••567 b", Masking.longNumbers("a 123-4567 b"))
    }

    companion object {
        /** A static PayMV QR of [name] (account [account], currency 462 = MVR) with its CRC. */
        fun payMvQr(name: String, account: String = "7730000123661", point: String = "11"): String {
            // Each tlv call writes the tag, a two-digit length and the value, so tlv("53", "462")
            // gives "5303462". The body ends with tag 63 and length 04, so the CRC computed over
            // it becomes that field's four-character value.
            val body = tlv("00", "01") + tlv("01", point) +
                tlv("26", tlv("00", "mv.favara.mpqr") + tlv("01", "BMLDMVMV") + tlv("03", account)) +
                tlv("53", "462") + tlv("58", "MV") + tlv("59", name) + tlv("60", "Male") + "6304"
            return body + PayMvQrParser.crc16(body)
        }
    }
}
