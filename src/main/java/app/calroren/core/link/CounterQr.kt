package app.calroren.core.link

import kotlinx.serialization.Serializable

/** The payload carried by a counter QR code. */
@Serializable
data class CounterQr(val payload: String)
