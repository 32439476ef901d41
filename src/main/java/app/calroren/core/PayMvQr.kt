package app.calroren.core

/**
 * bankLabel is derived from bankCode on each read, so it stays consistent after copy().
 */
data class PayMvQr(
    /** The raw payload. */
    val payload: String,
    /** The account holder name. */
    val accountName: String,
    /** The account number; null when absent. */
    val accountNumber: String?,
    /** The currency code; null when absent. */
    val currency: String?,
    /** The bank code; null when absent. */
    val bankCode: String? = null,
) {
    /** Display label for [bankCode]. */
    val bankLabel: String get() = BankLabels.of(bankCode)
}
