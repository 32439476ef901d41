/*
 * Immutable QR payload with its account name, optional account number and bank label.
 */
package app.calroren.ui

data class CounterQrSlot(
    val payload: String,
    val accountName: String,
    val accountNumber: String?,
    val bankLabel: String,
)
