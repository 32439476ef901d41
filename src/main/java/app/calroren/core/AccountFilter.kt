package app.calroren.core

/**
 * Cross-account prevention.
 *
 * Bank SMS masks most digits of the account it mentions, keeping the first few
 * and the last few as-is:
 *
 *     "Your account 04238•••••••661 is credited with MVR 500.00"
 *     "Your account 11904*****332 is credited with MVR 200.00"
 *
 * The merchant's full account number is NOT in the message, so we can never
 * confirm the full number. The visible leading and trailing digits are what
 * we match against.
 *
 * A deposit into account A must only be announced where A is configured —
 * never where only B is. When a masked destination is found and no configured
 * account explains it, we do NOT announce.
 */
object AccountFilter {

    /** Characters a bank may use in place of a masked digit. */
    private const val MASK_CHARS = "*•●xX"

    /**
     * Account references as they appear in messages: at least 2 leading digits,
     * a run of mask characters, then at least 2 trailing digits.
     *
     * Requiring >=2 on each side keeps us off amounts, reference numbers and
     * phone numbers, which have no surrounding run of mask characters.
     */
    private val MASKED = Regex("(?<![\\d$MASK_CHARS])(\\d{2,})[$MASK_CHARS]{2,}(\\d{2,})(?![\\d$MASK_CHARS])")

    /**
     * Which account the credit sentence is talking about.
     *
     * A bank message can mention SEVERAL accounts — the source ("from A/c …")
     * and the destination ("to account …"). Only the destination is what got
     * credited, so that is the one we use.
     *
     * When no "to/into account" phrase is present we fall back to a lone masked
     * number; if there are several we can't tell which is the destination, so
     * we return null.
     */
    fun destination(text: String): Masked? {
        // A "to/into account" phrase wins even when other masked numbers, such as the source
        // account, also appear.
        DESTINATION.find(text)?.let {
            return Masked(it.groupValues[1], it.groupValues[2])
        }
        val all = MASKED.findAll(text).toList()
        return if (all.size == 1) {
            Masked(all[0].groupValues[1], all[0].groupValues[2])
        } else {
            null // zero, or ambiguous — never guess which account was credited
        }
    }

    /**
     * "deposited to your account 93000011221245"
     * "credited to account No 93000011221245"
     * "transferred to A/c 11122233"
     */
    private val DESTINATION = Regex(
        "(?i)\\b(?:to|into)\\s+(?:your\\s+)?(?:(?:account|acc|a/c)\\.?\\s+)?(?:no\\.?\\s+)?" +
            "(\\d{2,})[$MASK_CHARS]{2,}(\\d{2,})(?![\\d$MASK_CHARS])"
    )

    /** The visible digits of a masked reference. */
    data class Masked(val start: String, val end: String)

    /** Reduce an entered account number to digits only. */
    fun normalize(account: String): String = account.filter { it.isDigit() }

    /** A usable account number: 8–20 digits. */
    fun isValid(account: String): Boolean = normalize(account).length in 8..20

    /**
     * Does [account] equal the credited account, given only its visible ends?
     * We accept when both the leading `start` and trailing `end` run match.
     */
    fun matches(masked: Masked, account: String): Boolean {
        val m = normalize(account)
        // A real number must hold both visible runs without overlap: start "04238" plus end "661"
        // needs at least 8 digits.
        if (m.length < masked.start.length + masked.end.length) return false
        return m.startsWith(masked.start) && m.endsWith(masked.end)
    }

    /**
     * The only decision this app makes: announce or not.
     *
     * Returns true when no valid accounts are configured, when no credited
     * account can be found in the text, or when any configured account matches
     * the credited one. Returns false when a credited account is found and no
     * configured account matches it.
     *
     * @param text the full SMS/notification body
     * @param accounts the account(s) the merchant registered
     */
    fun allowed(text: String, accounts: List<String>): Boolean {
        // Entries outside 8–20 digits are ignored; if none are valid, every message is announced.
        val masters = accounts.map(::normalize).filter { it.length in 8..20 }
        if (masters.isEmpty()) return true // no filter configured

        // A message with no identifiable credited account is announced rather than blocked. This
        // includes several masked numbers with no destination phrase.
        val credited = destination(text) ?: return true // no credited account found

        return masters.any { matches(credited, it) }
    }

    /**
     * Two configured accounts whose masked views would be indistinguishable
     * (same first four and last four digits) — surface this to the user as a
     * configuration warning.
     */
    fun indistinguishable(accounts: List<String>): List<Pair<String, String>> {
        // distinct() keeps an account entered twice from being reported as clashing with itself.
        val masters = accounts.map(::normalize).filter { it.length in 8..20 }.distinct()
        val out = mutableListOf<Pair<String, String>>()
        for (i in masters.indices) {
            for (j in i + 1 until masters.size) {
                val a = masters[i]; val b = masters[j]
                // Same first and last four digits means short() renders both identically.
                if (a.take(4) == b.take(4) && a.takeLast(4) == b.takeLast(4)) {
                    out += a to b
                }
            }
        }
        return out
    }

    /**
     * Remove masked account numbers from text, so a name match can't be
     * satisfied by quoting the account instead.
     *
     * `"Cr account 44668•••5566 KIN***"` → `"Cr account KIN***"`
     */
    fun withoutAccounts(text: String): String =
        MASKED.replace(text, "").replace(Regex("\\s+"), " ").trim()

    /** Short, safe display form for an account: `9300…1245`. */
    fun short(account: String): String {
        val n = normalize(account)
        // Numbers of 8 digits or fewer are shown in full.
        return if (n.length > 8) n.take(4) + "…" + n.takeLast(4) else n
    }
}
