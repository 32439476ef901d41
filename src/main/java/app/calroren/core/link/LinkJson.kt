package app.calroren.core.link

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.NoSuchPaddingException
import kotlinx.serialization.json.Json

/** JSON encoding plus sealing via [LinkCrypto] for [LinkMessage]. */
object LinkJson {

    val json: Json = Json {
        // Lets decoding accept JSON that carries fields this class does not define.
        ignoreUnknownKeys = true
        // Also writes fields left at their default values, such as null payloads.
        encodeDefaults = true
    }

    /** Serializes [message] to JSON and seals it for [topic]. */
    fun seal(aesKey: ByteArray, topic: String, message: LinkMessage): String =
        LinkCrypto.seal(
            aesKey,
            topic,
            json.encodeToString(LinkMessage.serializer(), message).toByteArray(Charsets.UTF_8),
        )

    /** Opens an envelope produced by [seal] and decodes the message. */
    @Throws(
        LinkCryptoException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Malformed JSON raises a kotlinx SerializationException in addition to the exceptions listed
     * here.
     */
    fun open(aesKey: ByteArray, topic: String, sealed: String): LinkMessage =
        json.decodeFromString(
            LinkMessage.serializer(),
            LinkCrypto.open(aesKey, topic, sealed).toString(Charsets.UTF_8),
        )
}
