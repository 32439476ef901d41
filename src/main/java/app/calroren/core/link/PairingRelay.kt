package app.calroren.core.link

import kotlinx.serialization.Serializable

/**
 * Carries the relay address through the pairing QR.
 *
 * The grant is sealed with [LinkCrypto] under the pairing key and the pairing topic, so it can
 * only be opened by a device holding the same key for the same pairing.
 */
object PairingRelay {

    /**
     * Checked on open, so another payload sealed under the same key and topic is not taken as a
     * relay grant.
     */
    private const val KIND = "calroren-relay-v1"

    @Serializable
    private data class Grant(
        val kind: String = KIND,
        val server: String,
        val token: String? = null,
    )

    /** Seal the relay address for the QR; a blank [token] is left out. */
    fun seal(aesKey: ByteArray, pairingTopic: String, server: String, token: String?): String {
        val body = LinkJson.json.encodeToString(
            Grant.serializer(),
            Grant(server = server.trim(), token = token?.takeIf { it.isNotBlank() }),
        ).toByteArray(Charsets.UTF_8)
        return LinkCrypto.seal(aesKey, pairingTopic, body)
    }

    data class Relay(val server: String, val token: String?)

    /** Null on any tampering, a foreign pairing, or a relay address that is not plausibly sane. */
    fun open(aesKey: ByteArray, pairingTopic: String, body: String): Relay? = try {
        val grant = LinkJson.json.decodeFromString(
            Grant.serializer(),
            LinkCrypto.open(aesKey, pairingTopic, body).toString(Charsets.UTF_8),
        )
        val server = grant.server.trim().trimEnd('/')
        val ok = server.startsWith("https://") ||
            server.matches(Regex("^http://(localhost|127\\.0\\.0\\.1)(:\\d+)?$"))
        /**
         * A blank token means no token, not a rejection.
         */
        val token = grant.token?.trim()?.takeIf { it.isNotEmpty() }
        // A grant of the wrong kind, an unsafe or overlong address, or a malformed token is rejected.
        if (grant.kind != KIND || !ok || server.length > 200) null
        else if (token != null && !token.matches(Regex("^[A-Za-z0-9_.-]{8,128}$"))) null
        else Relay(server, token)
    } catch (e: Exception) {
        // Failed decryption and malformed JSON both end here as null.
        null
    }
}
