/*
 * Holds the QR page's display settings and builds a bounded copy through sanitized(). That copy
 * caps free text, strips account numbers down to digits, spaces and dashes, and normalizes bank
 * labels through BankLabels.clean.
 */
package app.calroren.core.link

import app.calroren.core.BankLabels
import kotlinx.serialization.Serializable

/**
 * Display settings for the QR page, with optional account details.
 */
@Serializable
data class DisplayConfig(
    val welcome: String,
    val greeting: String,
    val showNames: Boolean,
    val accountName: String = "",
    val accountNumber: String = "",
    val bankLabel: String = "",
    /** Optional second payment QR. */
    val second: SecondQr? = null,
) {
    /**
     * Returns a new instance and leaves this one unchanged. Welcome and greeting are capped but
     * not trimmed, while names are trimmed before being cut to MAX_NAME characters.
     */
    fun sanitized(): DisplayConfig = DisplayConfig(
        welcome = welcome.take(MAX_TEXT),
        greeting = greeting.take(MAX_TEXT),
        showNames = showNames,
        accountName = accountName.trim().take(MAX_NAME),
        accountNumber = cleanNumber(accountNumber),
        bankLabel = BankLabels.clean(bankLabel),
        second = second?.takeIf { it.payload.length <= MAX_QR }?.let {
            SecondQr(
                payload = it.payload.trim(),
                accountName = it.accountName.trim().take(MAX_NAME),
                accountNumber = cleanNumber(it.accountNumber),
                bankLabel = BankLabels.clean(it.bankLabel),
            )
        },
    )

    companion object {
        const val MAX_TEXT = 120
        const val MAX_NAME = 40
        // Applied after filtering and trimming, so "ab 12-34 " becomes "12-34" before the cap is
        // checked.
        const val MAX_NUMBER = 24
        const val MAX_QR = 512

        /** Keeps only digits, spaces and dashes, trimmed and capped at [MAX_NUMBER]. */
        fun cleanNumber(n: String): String =
            n.filter { it.isDigit() || it == ' ' || it == '-' }.trim().take(MAX_NUMBER)
    }
}
