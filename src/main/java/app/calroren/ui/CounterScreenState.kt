/*
 * Immutable snapshot of a counter screen's QR, account, logo, text, payment and problem values.
 */
package app.calroren.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Callers may omit bankLabel (empty) and second (null, meaning no second QR slot).
 */
data class CounterScreenState(
    val qrPayload: String?,
    val accountName: String,
    val accountNumber: String?,
    val logo: ImageBitmap?,
    val welcome: String,
    val greeting: String,
    val showNames: Boolean,
    val showing: ShownPayment?,
    val problem: String?,
    val bankLabel: String = "",
    val second: CounterQrSlot? = null,
)
