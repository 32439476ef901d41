package app.calroren.core

import java.util.Locale

/**
 * Turns a captured (package, title, text) triple into a [PaymentEvent] using
 * the rules in [ParserRules].
 */
class NotificationParser(private val rules: ParserRules) {

    private class CompiledBank(val rules: BankRules) {
        val credit = rules.creditKeywords.map(::keywordRegex)
        val reject = rules.rejectKeywords.map { it to keywordRegex(it) }
        val amount = rules.amountPatterns.map(::Regex)
        val sender = rules.senderPatterns.map(::Regex)
        val redact = rules.redactPatterns.map(::Regex)
        val remarks = rules.remarkPatterns.map(::Regex)
    }

    private val compiled: Map<String, CompiledBank> =
        rules.banks.associate { it.id to CompiledBank(it) }
    private val allRedactions: List<Regex> =
        compiled.values.flatMap { it.redact }.distinctBy { it.pattern }

    /**
     * Strip text matched by every bank's configured redaction patterns.
     */
    fun redact(text: String): String {
        // A redaction rule hitting its budget falls back to masking every
        // digit of the original text.
        return try {
            val deadline = System.nanoTime() + TIME_BUDGET_NANOS
            var line = text.normalizeSpace()
            for (pattern in allRedactions) {
                line = pattern.replace(DeadlineCharSequence(line, deadline), "").normalizeSpace()
            }
            line.trim()
        } catch (_: RegexTimeoutException) {
            Masking.allDigits(text)
        }
    }

    /**
     * Parse a single notification into a [PaymentEvent], or null when it is
     * not recognised as a payment.
     */
    fun parse(packageName: String, title: String, text: String, timestamp: Long): PaymentEvent? =
        (explain(packageName, title, text, timestamp) as? ParseResult.Payment)?.event

    /**
     * Parse and explain the outcome. A rule exceeding the parse budget is
     * reported as [ParseResult.Ignored].
     */
    fun explain(
        packageName: String,
        title: String,
        text: String,
        timestamp: Long,
    ): ParseResult {
        val bank = rules.bankFor(packageName, title)
            ?: return ParseResult.Ignored("Not a configured bank app or bank SMS sender")
        val cfg = compiled.getValue(bank.id)
        return try {
            explain(cfg, title, text, timestamp, System.nanoTime() + TIME_BUDGET_NANOS)
        } catch (_: RegexTimeoutException) {
            ParseResult.Ignored("A parser rule took too long. Check the rules file.")
        }
    }

    private fun explain(
        cfg: CompiledBank,
        title: String,
        text: String,
        timestamp: Long,
        deadline: Long,
    ): ParseResult {
        // Every rule match runs against text that throws once the deadline passes.
        fun String.timed(): CharSequence = DeadlineCharSequence(this, deadline)

        val rule = cfg.rules
        var line = listOf(title, text)
            .filter(String::isNotBlank)
            .joinToString(" ")
            .normalizeSpace()

        // 1. Apply the bank's redaction patterns.
        for (pattern in cfg.redact) line = pattern.replace(line.timed(), "").normalizeSpace()

        // 2. Truncate at the first remarks/narration marker.
        cfg.remarks.mapNotNull { it.find(line.timed())?.range?.first }.minOrNull()?.let {
            line = line.substring(0, it)
        }
        line = line.trim().trimEnd(',', ';', '-', '–', '|', '/', ':').trim()

        // 3. Reject keywords are checked first.
        for ((keyword, pattern) in cfg.reject) {
            if (pattern.containsMatchIn(line.timed())) {
                return ParseResult.Ignored("Contains reject keyword '$keyword'")
            }
        }

        // 4. Must read like a completed credit.
        if (cfg.credit.none { it.containsMatchIn(line.timed()) }) {
            return ParseResult.Ignored("No credit keyword")
        }

        // 5. Extract the claimed amount.
        data class Found(val amountMinor: Long, val currency: String)

        val found = mutableListOf<Found>()
        for (pattern in cfg.amount) {
            for (m in pattern.findAll(line.timed())) {
                val groups = m.groups

                val raw = groups.getOrNullSafe("amount") ?: continue
                val minor = Money.parseMinor(raw) ?: continue
                if (minor <= 0L) continue
                val currency = groups.getOrNullSafe("currency")
                    ?.let { token -> rule.currencyAliases[token.uppercase(Locale.ROOT).trim()]
                        ?: token.uppercase(Locale.ROOT).trim() }
                    ?: rule.defaultCurrency
                found += Found(minor, currency)
            }
        }
        val amounts = found.distinct()
        if (amounts.isEmpty()) return ParseResult.CreditWithoutAmount(rule.name, line)
        if (amounts.size > 1) return ParseResult.AmbiguousAmount(rule.name, line, amounts.map(Found::amountMinor))
        val claimed = amounts.single()

        // 6. Optional sender capture, capped at MAX_SENDER characters.
        var sender: String? = null
        for (pattern in cfg.sender) {
            val captured = pattern.find(line.timed())?.groups?.getOrNullSafe("sender")
                ?.trim()?.take(MAX_SENDER)?.takeIf(String::isNotBlank)
            if (captured != null) {
                sender = captured
                break
            }
        }

        val event = PaymentEvent(
            bankId = rule.id,
            bankName = rule.name,
            amountMinor = claimed.amountMinor,
            currency = claimed.currency,
            sender = sender,
            rawText = line,
            timestamp = timestamp,
        )
        return ParseResult.Payment(event)
    }

    private companion object {

        const val MAX_SENDER = 40

        /** Wall-clock budget for a single parse or redaction, in nanoseconds. */
        const val TIME_BUDGET_NANOS = 200_000_000L

        private val FORMAT_CHARS = Regex("[\\p{Cc}\\p{Cf}&&[^\\s]]")
        private val SPACES = Regex("[\\s\\u00A0]+")

        /** Case-insensitive match of a literal keyword. */
        fun keywordRegex(keyword: String) =
            Regex(Regex.escape(keyword), RegexOption.IGNORE_CASE)

        /** Drops format/control characters and turns each run of whitespace (line breaks, tabs and
         *  no-break spaces too) into one space. */
        fun String.normalizeSpace(): String {
            val stripped = FORMAT_CHARS.replace(this, "")
            return SPACES.replace(stripped, " ")
        }

        /** A group missing from a bank's pattern is a valid parse, not an error. */
        fun MatchGroupCollection.getOrNullSafe(name: String): String? =
            try {
                (this as? MatchNamedGroupCollection)?.get(name)?.value
            } catch (_: IllegalArgumentException) {
                null
            }
    }
}
