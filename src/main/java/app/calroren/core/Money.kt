package app.calroren.core

import java.util.Locale

/**
 * All amount math in minor currency units (e.g. paise, cents) as Long.
 */
object Money {

    fun format(amountMinor: Long): String {
        val major = amountMinor / 100
        val minor = amountMinor % 100
        val base = String.format(Locale.US, "%,d", major)
        return if (minor != 0L) "$base.${minor.toString().padStart(2, '0')}" else base
    }

    fun format(amountMinor: Long, currency: String): String =
        "$currency ${format(amountMinor)}"

    /** Parse a decimal string like "1,234.50" into minor units. Returns null on bad input. */
    fun parseMinor(text: String): Long? {
        val cleaned = text.replace(",", "").trim()
        if (!cleaned.matches(Regex("\\d+(\\.\\d{1,2})?"))) return null
        val parts = cleaned.split(".")
        val whole = parts[0].toLongOrNull() ?: return null
        val frac = parts.getOrNull(1)?.padEnd(2, '0')?.toLong() ?: 0L
        if (whole > 999_999_999_999L) return null // sanity cap on the whole part
        return whole * 100 + frac
    }
}
