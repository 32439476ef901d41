package app.calroren.core

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * ECDSA (P-256) signature over the raw bytes of the rules JSON file.
 *
 * The private key stays with whoever signs the rules; the public key ships in the app.
 */
object RulesSignature {
    /** True iff [signatureBase64] is a valid ECDSA signature of [rulesBytes] under [publicKeyBase64]. */
    fun verify(
        rulesBytes: ByteArray,
        signatureBase64: String,
        publicKeyBase64: String,
    ): Boolean =
        try {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(publicKey(publicKeyBase64))
            sig.update(rulesBytes)
            // The signature covers the exact file bytes, so any reformatting of the JSON breaks
            // it.
            sig.verify(Base64.getDecoder().decode(signatureBase64.trim()))
        } catch (e: Exception) {
            // A bad key, bad Base64 or malformed signature all give false. verify never throws.
            false
        }

    fun sign(
        rulesBytes: ByteArray,
        privateKeyBase64: String,
    ): String {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(privateKey(privateKeyBase64))
        sig.update(rulesBytes)
        // Unlike verify, sign throws on a bad private key.
        return Base64.getEncoder().encodeToString(sig.sign())
    }

    /** (privateKeyBase64, publicKeyBase64) for a fresh P-256 keypair. */
    fun generateKeyPair(): Pair<String, String> {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        val kp = kpg.generateKeyPair()
        val enc = Base64.getEncoder()
        // The private key is PKCS#8 and the public key X.509, the encodings privateKey and
        // publicKey decode.
        return enc.encodeToString(kp.private.encoded) to enc.encodeToString(kp.public.encoded)
    }

    /**
     * trim() tolerates a trailing newline from a key file.
     */
    fun publicKey(b64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64.trim())))

    private fun privateKey(b64: String): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64.trim())))
}
