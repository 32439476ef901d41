package app.calroren.core.link

import kotlinx.serialization.Serializable

/**
 * One line of a relay subscription stream. [event] is "open", "keepalive" or "message"; [time] is
 * the relay's clock in unix seconds; only message events carry a [message].
 */
@Serializable
data class NtfyEvent(
    val id: String = "",
    val time: Long = 0,
    val event: String = "",
    val topic: String = "",
    val message: String? = null,
)
