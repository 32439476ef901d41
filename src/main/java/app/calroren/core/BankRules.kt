package app.calroren.core

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, name, packages and the keyword and amount lists are present; every
 * other field has a default, so rule data may leave it out.
 */
@Serializable
data class BankRules(
    val id: String,
    val name: String,
    val packages: List<String>,
    val creditKeywords: List<String>,
    val rejectKeywords: List<String>,
    val amountPatterns: List<String>,
    /** Regexes that pick out the sender of a notification. */
    val senderPatterns: List<String> = emptyList(),
    /** Regexes for text to redact. */
    val redactPatterns: List<String> = emptyList(),
    /** Regexes for the remark field; defaults to the shared [DEFAULT_REMARK_PATTERNS]. */
    val remarkPatterns: List<String> = DEFAULT_REMARK_PATTERNS,
    val certSha256: List<String> = emptyList(),
    val currencyAliases: Map<String, String> = mapOf("MVR" to "MVR", "USD" to "USD"),
    val defaultCurrency: String = "MVR",
    /** SMS sender IDs associated with this bank. */
    val smsSenders: List<String> = emptyList(),
    /** Optional id of another rule set this SMS rule is tied to. */
    val smsFor: String? = null,
)
