package app.calroren.core.link

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Pairing offer encoded as a `calroren://pair?...` code.
 *
 *   s = server   t = pairing topic   k = counter public key
 *   n = counter name   r = wants relay   a = optional access token
 */
data class PairingOffer(
    val server: String,
    val token: String?,
    val pairingTopic: String,
    val counterPublicKey: String,
    val counterName: String,
    val wantsRelay: Boolean = false,
) {
    /** The single-line pairing-code form. */
    fun toUri(): String = buildString {
        append("calroren://pair?v=1")
        append("&s=").append(enc(server))
        // A null or blank token is left out entirely, so parse reads it back as null.
        if (!token.isNullOrBlank()) append("&a=").append(enc(token))
        append("&t=").append(enc(pairingTopic))
        append("&k=").append(enc(counterPublicKey))
        append("&n=").append(enc(counterName))
        if (wantsRelay) append("&r=1")
    }

    companion object {
        /** Parse a pairing-code string. Throws IllegalArgumentException with a readable message. */
        fun parse(uri: String): PairingOffer {
            require(uri.startsWith("calroren://pair?")) { "Not a Payment Announcer pairing code" }
            val params = uri.removePrefix("calroren://pair?")
                .split('&')
                .mapNotNull {
                    // Pieces without '=' or with an empty key are skipped, and only the value is
                    // URL-decoded. If a key repeats, the last value wins.
                    val i = it.indexOf('='); if (i <= 0) null else it.substring(0, i) to
                        URLDecoder.decode(it.substring(i + 1), "UTF-8")
                }
                .toMap()
            // Any version other than exactly 1, including a missing v, is refused.
            require(params["v"] == "1") { "This pairing code needs a newer app version" }
            return PairingOffer(
                server = params.req("s"),
                token = params["a"],
                pairingTopic = params.req("t"),
                counterPublicKey = params.req("k"),
                counterName = params["n"].orEmpty().ifBlank { "Counter" },
                wantsRelay = params["r"] == "1",
            )
        }

        private fun Map<String, String>.req(k: String) =
            this[k]?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Pairing code is incomplete")

        /**
         * Form encoding turns spaces into '+', which URLDecoder in parse turns back into spaces.
         */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    }
}
