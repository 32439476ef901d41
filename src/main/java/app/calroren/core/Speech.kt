package app.calroren.core

/**
 * Builds what the tablet says for a payment: an English sentence, or the Dhivehi sentence as a list
 * of word clips (numbers are composed from number parts, never one clip per number).
 *
 * Late announcements, made after a silent stretch, open with "Earlier payment" instead of
 * "Payment received".
 */
object Speech {

    // Domain words that have no number structure, by stable clip id (never translated text).
    const val EARLIER_PAYMENT_CLIP = "earlier_payment"

    /**
     * Every clip id the Dhivehi speech may need: digits n0–n99, hundreds h1–h9, plus the scale,
     * unit and linking words.
     */
    val allDhivehiClips: List<String> = buildList {
        // Every 1..99 remainder is a single clip, so no separate tens clips are needed.
        for (n in 0..99) add("n$n")
        for (h in 1..9) add("h$h")
        addAll(listOf("thousand", "million", "payment_received", "rufiyaa", "laari", "dollar", "cents", "and"))
    }

    /** The spoken announcement for a payment. [includeSender] appends "from <name>" when a name is known. */
    fun englishSentence(event: PaymentEvent, includeSender: Boolean): String {
        val amount = englishAmount(event.amountMinor, event.currency)
            .replaceFirstChar { it.uppercase() }
        // With no known name the suffix is empty, so the sentence never ends with a dangling ",
        // from".
        val from = if (includeSender) Payer.name(event.sender)?.let { ", from $it" }.orEmpty() else ""
        return "Payment received. $amount$from."
    }

    /**
     * The spoken line for a *late* payment, announced after a silent stretch. It opens with
     * "Earlier payment" and ends with the time the payment was received.
     */
    fun englishLateSentence(event: PaymentEvent, includeSender: Boolean, receivedAtTime: String): String {
        val amount = englishAmount(event.amountMinor, event.currency)
            .replaceFirstChar { it.uppercase() }
        val from = if (includeSender) Payer.name(event.sender)?.let { ", from $it" }.orEmpty() else ""
        return "Earlier payment. $amount$from, received at $receivedAtTime."
    }

    /** English amount words: the major part with its unit, then the minor part with its unit, joined by " and ". */
    fun englishAmount(amountMinor: Long, currency: String): String {
        // Amounts are in hundredths: 12550 → major 125, minor 50.
        val major = amountMinor / 100
        val minor = amountMinor % 100
        val (majorName, minorName) = units(currency, major, minor)
        val parts = buildList {
            // The major part is dropped only when cents exist, so 0 reads "zero <unit>" and 5
            // reads just "five <minor unit>".
            if (major > 0 || minor == 0L) add("${NumberWords.english(major)} $majorName")
            if (minor > 0) add("${NumberWords.english(minor)} $minorName")
        }
        return parts.joinToString(" and ")
    }

    /** Singular/plural English unit names for known currencies; anything else reads the numeric code. */
    private fun units(currency: String, major: Long, minor: Long): Pair<String, String> = when (currency) {
        "USD" -> (if (major == 1L) "dollar" else "dollars") to if (minor == 1L) "cent" else "cents"
        "MVR" -> "rufiyaa" to "laari"
        else -> currency to "cents"
    }

    /**
     * Dhivehi word clips, in speaking order:
     * `payment_received` + major number + currency + (and + minor + cents). Example: "MVR 125.50"
     * → payment_received, h1, n25, rufiyaa, and, n50, laari.
     */
    fun dhivehiClips(amountMinor: Long, currency: String): List<String> {
        val major = amountMinor / 100
        val minor = amountMinor % 100
        val clips = mutableListOf("payment_received")
        val (majorClip, minorClip) = when (currency) {
            "USD" -> "dollar" to "cents"
            else -> "rufiyaa" to "laari" // MVR and any other currency use the rufiyaa/laari words
        }
        // Same rule as the English amount: 0 → n0 + currency, 0.50 → n50 + minor unit only.
        if (major > 0 || minor == 0L) {
            clips += numberClips(major)
            clips += majorClip // a zero amount still reads as n0 + currency
        }
        if (minor > 0) {
            // "and" joins two number groups only; with no major part the cents stand alone.
            if (major > 0) clips += "and"
            clips += numberClips(minor)
            clips += minorClip
        }
        return clips
    }

    /** Clip ids for a non-negative integer (0 → n0), composed from the prerecorded number parts. */
    internal fun numberClips(n: Long): List<String> {
        // Negative input throws IllegalArgumentException.
        require(n >= 0)
        if (n == 0L) return listOf("n0")
        val clips = mutableListOf<String>()
        // Example: 1,234,567 → n1, million, h2, n34, thousand, h5, n67.
        val millions = n / 1_000_000
        val thousands = (n % 1_000_000) / 1_000
        val rest = n % 1_000
        if (millions > 0) {
            // Millions are not capped below 1000, so they recurse instead of using under1000Clips.
            clips += numberClips(millions)
            clips += "million"
        }
        if (thousands > 0) {
            // Thousands are always below 1000, so the Int conversion loses nothing.
            clips += under1000Clips(thousands.toInt())
            clips += "thousand"
        }
        if (rest > 0) clips += under1000Clips(rest.toInt())
        return clips
    }

    /** A 1..999 remainder: an optional hundreds clip ("h2" = 200) plus 1..99. */
    private fun under1000Clips(n: Int): List<String> = buildList {
        val hundreds = n / 100
        if (hundreds > 0) add("h$hundreds")
        val remainder = n % 100
        // A zero remainder adds nothing, so 300 → h3 and n0 appears only for the number zero.
        if (remainder > 0) add("n$remainder")
    }
}
