package app.calroren.core.link

import kotlinx.serialization.Serializable

/** Wire message; `type` is one of the constants below, payload fields are optional. */
@Serializable
data class LinkMessage(
    val seq: Long,
    val ts: Long,
    val type: String,
    val payment: LinkPayment? = null,
    val status: OwnerStatus? = null,
    val qr: CounterQr? = null,
    val logo: LogoChunk? = null,
    val display: DisplayConfig? = null,
) {
    /**
     * type is a plain String, so these exact values make up the wire contract and must match on
     * both ends.
     */
    companion object {
        const val PAYMENT = "payment"
        const val QR = "qr"
        const val LOGO = "logo"
        const val DISPLAY = "display"
        const val HEARTBEAT = "heartbeat"
        const val CHECK = "check"
        const val UNPAIR = "unpair"
    }
}
