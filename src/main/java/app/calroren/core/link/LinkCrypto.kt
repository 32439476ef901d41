/*
 * Implements the link's key exchange and message envelope. P-256 public keys travel as base64url
 * X.509 text. derive turns an ECDH shared secret into an AES key, a topic name and a six-digit
 * comparison code. seal and open then encrypt and decrypt with that key and topic. Both ends must
 * pass the same keys as counterPublic and ownerPublic, and every decoding or authentication
 * failure surfaces as LinkCryptoException.
 */
package app.calroren.core.link

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The encrypted link: each side holds an ECDH P-256 keypair, and messages are
 * sealed with AES-GCM under a key derived from the shared secret.
 */
object LinkCrypto {

    private const val VERSION: Byte = 1
    private const val NONCE_BYTES = 12
    /**
     * One shared SecureRandom supplies key generation, nonces and random ids.
     */
    private val random = SecureRandom()
    private val urlEncoder = Base64.getUrlEncoder().withoutPadding()
    private val urlDecoder = Base64.getUrlDecoder()

    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), random)
        }.generateKeyPair()

    fun encodePublic(key: PublicKey): String = urlEncoder.encodeToString(key.encoded)

    /**
     * Any failure, from bad base64 to a malformed or non-EC key, is mapped to one
     * LinkCryptoException without its cause.
     */
    fun decodePublic(text: String): PublicKey = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(urlDecoder.decode(text)))
    } catch (ex: Exception) {
        throw LinkCryptoException("Invalid public key")
    }

    /**
     * With the default 18 bytes the text is exactly 24 characters, because 18 is a multiple of 3
     * and no padding arises.
     */
    fun randomId(bytes: Int = 18): String = ByteArray(bytes).also(random::nextBytes).let(urlEncoder::encodeToString)

    // ---------- Derivation ----------

    /**
     * Both ends derive the same session from the ECDH shared secret and the two
     * public keys, hashed in a fixed order.
     */
    fun derive(own: KeyPair, counterPublic: PublicKey, ownerPublic: PublicKey): LinkKeys {
        // Picks the peer key: if our own public key equals counterPublic the peer is ownerPublic,
        // otherwise counterPublic. This lets both ends call derive with identical arguments.
        val peerPublic = if (own.public.encoded.contentEquals(counterPublic.encoded)) ownerPublic else counterPublic
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(own.private)
            doPhase(peerPublic, true)
            generateSecret()
        }
        // Hashing counterPublic before ownerPublic, rather than own before peer, gives both ends
        // the same transcript whichever side is running.
        val transcript = MessageDigest.getInstance("SHA-256").run {
            update("calroren-link-v1".toByteArray())
            update(counterPublic.encoded)
            update(ownerPublic.encoded)
            digest()
        }
        // The transcript serves as the HMAC key, as in HKDF-Extract, producing the PRK, from which each
        // output is expanded under a distinct label.
        val prk = hmac(transcript, secret)
        val aesKey = expand(prk, "aes-key", 32)
        // 24 bytes encode to exactly 32 base64url characters, so every topic is 35 characters
        // including the prefix.
        val topic = "pa_" + urlEncoder.encodeToString(expand(prk, "topic", 24))
        val sasBytes = expand(prk, "sas", 4)
        // Reads four bytes as an unsigned big-endian integer and reduces it modulo 1,000,000. For
        // example, 00 00 03 E8 gives 1000, which is returned as "001000".
        val sas = (((sasBytes[0].toLong() and 0xFF) shl 24) or
            ((sasBytes[1].toLong() and 0xFF) shl 16) or
            ((sasBytes[2].toLong() and 0xFF) shl 8) or
            (sasBytes[3].toLong() and 0xFF)) % 1_000_000
        // Wipes the raw shared secret once everything derived from it has been computed.
        secret.fill(0)
        return LinkKeys(aesKey, topic, sas.toString().padStart(6, '0'))
    }

    // ---------- Envelope ----------

    /**
     * `version || nonce || ciphertext+tag`, base64url. The topic is bound in as
     * associated data.
     */
    fun seal(key: ByteArray, topic: String, plaintext: ByteArray): String {
        // A fresh random 12-byte nonce is used for each message, since reusing one under the same
        // key would break GCM.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // Binding the topic as associated data makes a message sealed for one topic fail
        // authentication when opened under another.
        cipher.updateAAD(aad(topic))
        val ciphertext = cipher.doFinal(plaintext)
        return urlEncoder.encodeToString(byteArrayOf(VERSION) + nonce + ciphertext)
    }

    fun open(key: ByteArray, topic: String, sealed: String): ByteArray {
        val envelope = try {
            urlDecoder.decode(sealed.trim())
        } catch (ex: IllegalArgumentException) {
            throw LinkCryptoException("Not a link message")
        }
        // Version byte, nonce and a 16-byte tag at minimum.
        if (envelope.size < 1 + NONCE_BYTES + 16 || envelope[0] != VERSION) {
            // 1 + 12 + 16 = 29 bytes is the smallest valid envelope, which is what an empty
            // plaintext produces.
            throw LinkCryptoException("Unsupported message")
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The nonce is read in place from envelope bytes 1 through 12.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, envelope, 1, NONCE_BYTES),
        )
        cipher.updateAAD(aad(topic))
        return try {
            // Decrypts everything after the nonce, and GCM checks the tag before returning data. A
            // wrong key, a wrong topic or tampering all become the same exception.
            cipher.doFinal(envelope, 1 + NONCE_BYTES, envelope.size - 1 - NONCE_BYTES)
        } catch (ex: Exception) {
            throw LinkCryptoException("Message failed authentication")
        }
    }

    private fun aad(topic: String): ByteArray = "calroren-link-v1|$topic".toByteArray()

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    /** Single-block HKDF-Expand; at most 32 bytes. */
    private fun expand(prk: ByteArray, info: String, length: Int): ByteArray {
        // A single HMAC block yields 32 bytes, so a larger request throws
        // IllegalArgumentException.
        require(length <= 32)
        // Appending counter byte 1 to the label forms HKDF-Expand's first block, and copyOf
        // truncates it to the requested length.
        return hmac(prk, info.toByteArray() + byteArrayOf(1)).copyOf(length)
    }
}
