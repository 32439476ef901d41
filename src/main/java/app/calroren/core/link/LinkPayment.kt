package app.calroren.core.link

import kotlinx.serialization.Serializable

/** Payment event data. Amount is in minor units. */
@Serializable
data class LinkPayment(
    val bankName: String,
    val amountMinor: Long,
    val currency: String,
    val sender: String? = null,
    val receivedAt: Long,
    val account: String? = null
)
