package app.calroren.core.link

import kotlinx.serialization.Serializable

/**
 * Hello message exchanged while pairing: carries the sender's public key and display name.
 */
@Serializable
data class PairHello(
    val type: String = "hello",
    val pub: String,
    val name: String,
)
