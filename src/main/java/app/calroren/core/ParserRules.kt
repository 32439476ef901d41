package app.calroren.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Everything bank-specific (packages, cert pins, redaction regexes, amount/sender regexes, remark regexes,
 * SMS sender names) lives here as data.
 *
 * Safety rails:
 *  - regexes run on raw notification text - keep them small and test them against real samples; never add
 *    patterns with nestable repetition over unbounded input.
 *  - amount/sender capture groups MUST be named (amount/sender).
 */
@Serializable
data class ParserRules(
    val version: Int = 1,
    val banks: List<BankRules>,
    /** Packages of SMS apps whose notifications may be matched to a bank by SMS sender name. */
    val smsApps: List<String> = DEFAULT_SMS_APPS,
) {
    /**
     * If two banks claim the same package, the first in list order wins.
     */
    fun bankForPackage(packageName: String): BankRules? = banks.firstOrNull { packageName in it.packages }

    fun isSmsApp(packageName: String): Boolean = smsApps.contains(packageName)

    /**
     * SMS-sender fallback: which bank, if any, is this SMS sender known to? Returns null UNLESS [packageName]
     * is a known SMS app AND [sender] matches something in that bank's smsSenders (case-insensitive).
     */
    fun bankForSms(packageName: String, sender: String): BankRules? {
        if (!isSmsApp(packageName)) return null
        val s = sender.trim()
        if (s.isEmpty()) return null
        // Trimmed, case-insensitive match; if two banks list the same sender, the earlier bank
        // wins.
        return banks.firstOrNull { rules -> rules.smsSenders.any { it.equals(s, ignoreCase = true) } }
    }

    /**
     * Single entry point for "which bank owns this notification": apps are keyed on the package rules; SMS
     * apps are keyed on the SMS sender (the notification title), and only when the sender is on a bank's list.
     */
    fun bankFor(packageName: String, title: String): BankRules? =
        bankForPackage(packageName) ?: bankForSms(packageName, title)

    val allPackages: Set<String> get() = banks.flatMap { it.packages }.toSet()

    /** Sanity check of the rules; returns the problems found, empty when the rules are usable. */
    fun validate(): List<String> {
        val problems = mutableListOf<String>()
        if (banks.isEmpty()) problems += "No banks defined"
        for (bank in banks) {
            if (bank.id.isBlank()) problems += "Bank with empty id"
            if (bank.packages.isEmpty() && bank.smsSenders.isEmpty()) problems += "${bank.id}: no packages or smsSenders"
            // smsSenders are sender NAMES. A blank entry, or one made only of digits and '+', is rejected:
            // the latter can only be a phone number.
            for (s in bank.smsSenders) {
                // Example: "+9607771234" and "12345" are rejected, while "Bank1" passes because it
                // has a letter and a lone "+" passes because it has no digit.
                val looksLikePhoneNumber = s.isBlank() || (s.any { it.isDigit() } && s.all { it.isDigit() || it == '+' })
                if (looksLikePhoneNumber) {
                    problems += "${bank.id}: smsSenders must be names like \"IslamicBank\", not phone numbers"
                    // Report once per bank, even when several senders are numeric.
                    break
                }
            }
            if (bank.amountPatterns.isEmpty()) problems += "${bank.id}: no amountPatterns"
            val allPatterns = bank.amountPatterns + bank.senderPatterns + bank.redactPatterns + bank.remarkPatterns
            // The limit applies to all four pattern lists of one bank combined.
            if (allPatterns.size > MAX_PATTERNS) problems += "${bank.id}: too many patterns (max $MAX_PATTERNS)"
            for (pattern in allPatterns) {
                if (pattern.length > MAX_PATTERN_LENGTH) problems += "${bank.id}: pattern longer than $MAX_PATTERN_LENGTH characters"
                // A bad regex is collected as a problem instead of thrown, so every issue is
                // reported in one pass.
                runCatching { Regex(pattern) }.onFailure { problems += "${bank.id}: bad regex '$pattern': ${it.message}" }
            }
            // cert pins must look like SHA-256 hex (accepts ':' separators like keytool prints).
            for (pin in bank.certSha256) {
                // 64 is bare hex; 95 is 32 hex pairs joined by 31 colons.
                if (!pin.matches(Regex("[0-9A-Fa-f:]{64,95}"))) problems += "${bank.id}: certSha256 must be a SHA-256 hex fingerprint"
            }
            for (p in bank.amountPatterns) {
                // This is a plain substring check, so the group must be written exactly this way.
                if (!p.contains("(?<amount>")) problems += "${bank.id}: amount pattern needs an (?<amount>...) group: '$p'"
            }
            for (p in bank.senderPatterns) {
                if (!p.contains("(?<sender>")) problems += "${bank.id}: sender pattern needs a (?<sender>...) group: '$p'"
            }
        }
        return problems
    }

    companion object {
        const val MAX_PATTERNS = 40
        const val MAX_PATTERN_LENGTH = 500

        /**
         * ignoreUnknownKeys lets rules carrying extra fields still load.
         */
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

        /**
         * Does not call validate(), so callers must check the rules themselves.
         */
        fun fromJson(text: String): ParserRules = json.decodeFromString(serializer(), text)

        val DEFAULT_SMS_APPS = listOf(
            "com.google.android.apps.messaging", // Google Messages
            "com.samsung.android.messaging",     // Samsung Messages
            "com.android.mms",                   // legacy / AOSP
            "com.android.messaging",             // AOSP Messages
            "com.oneplus.mms",                   // OnePlus
            "com.hihonor.mms",                   // Honor
            "com.coloros.mms",                   // Oppo ColorOS
            "com.oplus.mms",                     // Oplus
        )
    }
}
