package app.calroren.core.link

/** Pairing acknowledgement: a fixed text sealed with the pairing key, so the other side can check the key matches. */
object PairingAck {
    private const val TEXT = "calroren-paired-v1"
    fun seal(aesKey: ByteArray, pairingTopic: String): String =
        LinkCrypto.seal(aesKey, pairingTopic, TEXT.toByteArray())

    /**
     * Any failure to open the body, such as a wrong key or a damaged body, yields false instead of
     * throwing.
     */
    fun matches(aesKey: ByteArray, pairingTopic: String, body: String): Boolean = try {
        String(LinkCrypto.open(aesKey, pairingTopic, body)) == TEXT
    } catch (_: Exception) {
        false
    }
}
