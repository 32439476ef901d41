package app.calroren.core

/**
 * Reads a PayMV (Favara) payment QR out of the raw text of a QR code.
 *
 * The QR carries the account name, the bank code, the transaction currency (tag 53) and, where
 * present, the account number.
 */
object PayMvQrParser {

    private const val FAVARA_ID = "mv.favara.mpqr"

    /** Throws [IllegalArgumentException] — the message is something the customer can be shown. */
    fun parse(text: String): PayMvQr {
        val payload = text.trim()
        require(payload.length in 30..512) { "This isn't a PayMV payment QR." }

        // Empty text gives an empty map, which fails the 00 check below.
        val root = tlv(payload) ?: fail()
        require(root["00"] == "01") { "This isn't a PayMV payment QR." }

        // The checksum is checked before any field is trusted, so an edited QR fails whatever it
        // contains.
        checksum(payload, root)

        // Tags 26..51 each hold a nested TLV. Entries that don't parse are skipped, and the first
        // one whose 00 is FAVARA_ID wins. toInt() can't fail because tlv only accepts digit tags.
        val merchant = root.filterKeys { it.toInt() in 26..51 }
            .values.mapNotNull { tlv(it) }
            .firstOrNull { it["00"] == FAVARA_ID }
            ?: throw IllegalArgumentException("This is a payment QR, but not a PayMV (Favara) one.")

        // The account number is optional. A malformed one becomes null rather than an error.
        val accountNumber = merchant["03"]?.takeIf { it.length in 8..20 && it.all(Char::isDigit) }

        // `01 = 12` marks a QR for one fixed-amount payment; only static QRs are accepted.
        require(root["01"] != "12") {
            "This QR is for one payment of a fixed amount. Use your static PayMV QR " +
                "(the one customers type the amount into)."
        }

        val name = root["59"]?.trim().orEmpty()
        require(name.isNotEmpty()) { "This QR has no account name." }

        return PayMvQr(
            payload = payload,
            accountName = name,
            accountNumber = accountNumber,
            currency = root["53"],
            bankCode = merchant["01"]?.trim()?.takeIf {
                // A malformed bank code also becomes null instead of rejecting the QR.
                it.length in 2..16 && it.all { c -> c.isLetterOrDigit() }
            },
        )
    }

    private fun checksum(text: String, root: Map<String, String>) {
        val crc = root["63"]
            ?: throw IllegalArgumentException("This QR has no checksum, so it can't be trusted.")
        // The checksum covers everything up to and including "6304", so tag 63 must be the last
        // field. For "...6304A1B2", crc16 runs over the text without "A1B2". The case-insensitive
        // match accepts lower-case hex.
        require(text.endsWith("6304$crc") && crc.equals(crc16(text.dropLast(4)), ignoreCase = true)) {
            "This QR's checksum is wrong: it's damaged or was edited. Use the original PayMV QR."
        }
    }

    /** CRC-16 with polynomial 0x1021 and initial value 0xFFFF, as four upper-case hex digits. */
    fun crc16(data: String): String {
        var crc = 0xFFFF
        for (b in data.toByteArray(Charsets.UTF_8)) {
            crc = crc xor (b.toInt() and 0xFF shl 8)
            repeat(8) {
                val top = crc and 0x8000 != 0
                crc = crc shl 1
                if (top) crc = crc xor 0x1021
            }
            // shl lets the value grow past 16 bits, so it is masked after each byte.
            crc = crc and 0xFFFF
        }
        return "%04X".format(crc)
    }

    /** Tag-length-value at this nesting level, or null if it doesn't parse cleanly. */
    private fun tlv(s: String): Map<String, String>? {
        val out = mutableMapOf<String, String>()
        var i = 0
        while (i < s.length) {
            if (i + 4 > s.length) return null
            val tag = s.substring(i, i + 2)
            // The length is two decimal digits, so a value is at most 99 characters. "-1" parses
            // but is refused.
            val len = s.substring(i + 2, i + 4).toIntOrNull()?.takeIf { it >= 0 } ?: return null
            // Non-digit tags are rejected here. That is what makes the toInt() in parse safe.
            if (!tag.all(Char::isDigit) || i + 4 + len > s.length) return null
            // A repeated tag overwrites the earlier value.
            out[tag] = s.substring(i + 4, i + 4 + len)
            i += 4 + len
        }
        return out
    }

    private fun fail(): Nothing =
        throw IllegalArgumentException("This isn't a PayMV payment QR.")
}
