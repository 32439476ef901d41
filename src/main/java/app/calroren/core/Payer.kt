package app.calroren.core

/**
 * Who the money came from, reduced to a single name.
 */
object Payer {

    /** The trimmed name, or null when nothing usable was said. */
    fun name(sender: String?): String? {
        val name = sender?.trim()
        // An empty, blank or "another bank" sender counts as no name, in any case.
        return if (name.isNullOrEmpty() || name.equals("another bank", ignoreCase = true)) {
            null
        } else {
            name
        }
    }
}
