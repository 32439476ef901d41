package app.calroren.ui

/** One payment card. */
data class PaymentRow(
    val id: Long,
    val title: String,
    val subtitle: String,
    val amount: String,
    val muted: Boolean = false,
    /** First letter of [title] (uppercased) for the card's initial badge, or null when the title
     *  has no letter. */
    val initial: Char? = title.firstOrNull { it.isLetter() }?.uppercaseChar(),
)
