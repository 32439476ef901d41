package app.calroren.core.link

import kotlinx.serialization.Serializable

/**
 * Account status as reported by the relay. Only [state] is required; every other
 * field falls back to its default when missing.
 */
@Serializable
data class RelayAccount(
    val state: String,
    val shop: String = "",
    val paidUntil: String = "",
    val graceUntil: String = "",
    val daysLeft: Int? = null,           // null when unknown
    val today: String = "",
    val contact: String = "",
) {
    companion object {
        /**
         * Compile-time constant, so each use site inlines the value and must be recompiled if it
         * ever changes.
         */
        const val UNKNOWN_KEY: String = "unknown-key"
    }
}
