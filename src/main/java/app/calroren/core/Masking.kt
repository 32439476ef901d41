package app.calroren.core

/**
 * Privacy helpers for masking digits in notification text.
 */
object Masking {

    private val LONG_DIGITS = Regex("\\d(?:[ \\-]?\\d){6,}")
    private val ALL_DIGITS = Regex("\\d")

    /** Runs of 7 or more digits keep only their last 3 digits:  •••••••••••••123 */
    fun longNumbers(text: String): String =
        text.replace(LONG_DIGITS) { m ->
            val count = m.value.count(Char::isDigit)
            if (count >= 7) {
                val digits = m.value.filter(Char::isDigit)
                "•".repeat(count - 3) + digits.takeLast(3)
            } else {
                m.value
            }
        }

    /** Mask every digit. */
    fun allDigits(text: String): String = text.replace(ALL_DIGITS, "•")
}
