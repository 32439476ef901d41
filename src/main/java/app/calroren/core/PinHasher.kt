package app.calroren.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Store / verify a PIN as PBKDF2-HMAC-SHA256 with a random 16-byte salt, 120k iterations by default.
 */
object PinHasher {
    private const val ITERATIONS = 120_000

    private val random = SecureRandom()

    /**
     * Char.isDigit also accepts non-ASCII Unicode digits.
     */
    fun isValidPin(pin: String): Boolean =
        pin.length in 4..12 && pin.all { it.isDigit() }

    /** Returns "pbkdf2-sha256$<iterations>$<saltB64>$<hashB64>". */
    fun hash(
        pin: String,
        iterations: Int = ITERATIONS,
    ): String {
        // Only hash rejects bad PINs. verify just fails to match them.
        require(isValidPin(pin))
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val enc = Base64.getEncoder()
        return "pbkdf2-sha256$$iterations$${enc.encodeToString(salt)}$" +
            "${enc.encodeToString(derive(pin, salt, iterations))}"
    }

    fun verify(
        pin: String,
        stored: String,
    ): Boolean {
        val parts = stored.split('$')
        if (parts.size != 4 || parts[0] != "pbkdf2-sha256") return false
        // The iteration count is read from the stored string, so hashes made with another count
        // still verify.
        val iterations = parts[1].toIntOrNull() ?: return false
        val dec = Base64.getDecoder()
        // Malformed Base64 gives false rather than an exception.
        val expected = runCatching { dec.decode(parts[3]) }.getOrNull() ?: return false
        val salt = runCatching { dec.decode(parts[2]) }.getOrNull() ?: return false
        // MessageDigest.isEqual compares without stopping at the first differing byte.
        return MessageDigest.isEqual(derive(pin, salt, iterations), expected)
    }

    private fun derive(
        pin: String,
        salt: ByteArray,
        iterations: Int,
    ): ByteArray {
        val pinChars = pin.toCharArray()
        // A 256-bit key gives a 32-byte hash.
        val spec = PBEKeySpec(pinChars, salt, iterations, 256)
        try {
            return SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            spec.clearPassword()
        }
    }
}
