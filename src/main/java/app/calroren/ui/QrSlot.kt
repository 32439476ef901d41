package app.calroren.ui

import app.calroren.core.PayMvQr

/**
 * A saved PayMV QR: its label, the payment number, the bank label and the
 * parsed code to render.
 *
 * [bankLabel] may be blank, in which case the parsed [PayMvQr.bankLabel] is
 * used. [shownBank] is what a slot displays.
 */
data class QrSlot(val qr: PayMvQr, val name: String, val number: String, val bankLabel: String) {
    /** The bank this slot displays: the typed label, or the QR's own. */
    val shownBank: String get() = bankLabel.ifBlank { qr.bankLabel }
}
