package app.calroren.ui

/** A payment as shown in the UI. [sender] may be null. */
data class ShownPayment(val id: Long, val amount: String, val sender: String?)
