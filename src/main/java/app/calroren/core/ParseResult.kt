package app.calroren.core

/**
 * What [NotificationParser.explain] made of one notification: a payment, or why it is not one.
 */
sealed interface ParseResult {

    /** A completed credit with one amount. */
    data class Payment(val event: PaymentEvent) : ParseResult

    /** Not a payment; [reason] says why, for samples and diagnostics. */
    data class Ignored(val reason: String) : ParseResult

    /** Reads like a credit, but no amount could be read from [text]. */
    data class CreditWithoutAmount(val bankName: String, val text: String) : ParseResult

    /** Reads like a credit, but [text] holds several different [amounts] (minor units). */
    data class AmbiguousAmount(val bankName: String, val text: String, val amounts: List<Long>) : ParseResult
}
