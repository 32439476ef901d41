package app.calroren.core.link

import kotlinx.serialization.Serializable

/**
 * A second payment QR: the raw [payload] plus optional account details for display.
 */
@Serializable
data class SecondQr(
    val payload: String,
    val accountName: String = "",
    val accountNumber: String = "",
    val bankLabel: String = "",
) {
    /**
     * Empty companion still lets extension functions be called as SecondQr.name(...).
     */
    companion object
}
