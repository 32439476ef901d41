package app.calroren.core

/**
 * A payment the customer has received.
 */
data class PaymentEvent(
    val bankId: String,
    val bankName: String,
    val amountMinor: Long,
    val currency: String,
    val sender: String?,
    val rawText: String,
    val timestamp: Long,
) {
    /** Bank, currency, amount and raw text joined with `|`; the same payment seen twice gives the same key. */
    val dedupeKey: String get() = "$bankId|$currency|$amountMinor|$rawText"
}
