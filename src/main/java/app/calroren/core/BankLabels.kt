package app.calroren.core

/**
 * Bank short labels.
 *
 * Forwarded messages usually start with a bank header — "BML:", "MIB:",
 * "HBL Bank:" — or carry it in the source line. We reduce that to a short,
 * uppercase tag and show it as a chip on the payment.
 *
 * Codes are only shortened when they're one we recognise; anything
 * unrecognised keeps its first four letters or digits. Never invents a bank name.
 */
object BankLabels {

    /** Maximum characters we keep for a label. */
    const val MAX = 12

    /**
     * Normalise a sender/bank line into a short label.
     * Returns "" when there's nothing useful — the caller shows no chip then.
     */
    fun of(code: String?): String {
        // Uppercasing first lets lowercase headers such as "bml:" match the prefixes below.
        val s = code?.trim()?.uppercase().orEmpty()
        // Null or whitespace-only input gives "", so no chip is shown.
        if (s.isEmpty()) return ""

        // Known bank codes collapse to their short names.
        return when {
            // Branches are tried in order, so a line starting with "BML" stays BML even if it also
            // contains "ISLAMIC".
            s.startsWith("BMLD") || s.startsWith("BML") -> "BML"
            s.startsWith("MAIB") || s.startsWith("MIB") || s.contains("ISLAMIC") -> "MIB"
            s.startsWith("CBMV") || s.startsWith("CBOM") -> "CBM"
            s.startsWith("SBIN") -> "SBI"
            s.startsWith("BCEY") -> "BOC"
            s.startsWith("HABB") -> "HBL"
            s.startsWith("MCBL") -> "MCB"
            else -> s.filter { it.isLetterOrDigit() }.take(4)
        }
    }

    /**
     * Tidy a user-supplied label.
     * Keeps letters/digits/space, trims, and limits the length.
     */
    fun clean(label: String): String =
        label.filter { it.isLetterOrDigit() || it == ' ' }
            .trim()
            .take(MAX)
}
