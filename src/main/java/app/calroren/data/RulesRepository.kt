package app.calroren.data

import android.content.Context
import app.calroren.core.ParserRules
import app.calroren.core.RulesSignature
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Holds and installs the parser rules.
 *
 * The ruleset the user can update lives as a single JSON file in the app's private storage.
 * Bundled rules ship in the APK's assets and serve as the fallback: if the custom file is
 * missing, unreadable, or invalid, the bundled one is used instead.
 */
class RulesRepository(private val context: Context) {

    data class State(
        val rules: ParserRules,
        val isCustom: Boolean,
        /** Last problem with the custom rules, shown in the UI. */
        val error: String? = null,
    )

    private val customFile = File(context.filesDir, ASSET)

    /**
     * load() runs during construction and reads customFile, so customFile must stay declared above
     * this line.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Current rules. Observers of [state] are notified when these change. */
    val rules: ParserRules get() = _state.value.rules

    /** Text of the bundled rules. */
    fun bundledJson(): String =
        context.assets.open(ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /** Text of the rules actually in use (custom or bundled). */
    fun currentJson(): String =
        if (_state.value.isCustom) customFile.readText() else bundledJson()

    private fun load(): State {
        val bundled = ParserRules.fromJson(bundledJson())
        if (!customFile.exists()) return State(bundled, isCustom = false)
        // An invalid custom file is left on disk. The bundled rules are used and the reason is
        // kept for the UI.
        return runCatching { parseAndValidate(customFile.readText()) }
            .fold(
                onSuccess = { State(it, isCustom = true) },
                onFailure = {
                    State(bundled, isCustom = false, error = "Custom rules ignored: ${it.message}")
                },
            )
    }

    /**
     * Validates the JSON and installs it. Returns a failure with a readable message if it's bad;
     * the old rules keep working in that case.
     */
    fun install(json: String): Result<ParserRules> = runCatching {
        // Validation runs before anything is written, so bad JSON never reaches disk and the
        // current rules stay in place.
        val rules = parseAndValidate(json)
        // Write to a temp file first, then rename over the custom file.
        val tmp = File(context.filesDir, "$ASSET.tmp")
        tmp.writeText(json)
        // renameTo can return false. The fallback then writes the custom file directly, which is
        // not atomic, and removes the temp file.
        if (!tmp.renameTo(customFile)) {
            customFile.writeText(json)
            tmp.delete()
        }
        // State changes only after the file is written. If a write throws, the result is a failure
        // and observers keep the old rules.
        _state.value = State(rules, isCustom = true)
        rules
    }

    /** Drops the custom rules and goes back to the bundled ones. */
    fun resetToBundled() {
        customFile.delete()
        // Reloading rather than setting bundled state directly also clears any earlier error.
        _state.value = load()
    }

    /**
     * Public key used to verify signed rule updates, or null if this build has none.
     * Without it, update downloads are refused.
     */
    fun signingPublicKey(): String? =
        runCatching {
            // A missing asset throws and yields null. A blank file also yields null.
            context.assets.open(SIGNING_KEY_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText().trim() }
        }.getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Downloads rules from [url] and installs them only if the detached [url].sig verifies
     * against the key bundled in the APK and the JSON passes the usual validation.
     */
    suspend fun download(url: String): Result<ParserRules> = withContext(Dispatchers.IO) {
        // Any require/error/check failure becomes a failed Result. Install failures are folded
        // into the same Result by mapCatching.
        runCatching {
            require(url.startsWith("https://")) { "Use an https:// URL" }
            val key = signingPublicKey()
                ?: error(
                    "Updating from a URL needs signed rules, and this app build has no rules " +
                        "signing key. See README → Signed rules."
                )
            val bytes = fetch(url, MAX_BYTES)
            val signature = fetch("$url.sig", maxBytes = 4_096).toString(Charsets.UTF_8)
            // The signature covers the exact downloaded bytes, checked before they are decoded to
            // text.
            if (!RulesSignature.verify(bytes, signature, key)) {
                error("The rules signature is not valid. Nothing was changed.")
            }
            bytes.toString(Charsets.UTF_8)
        }.mapCatching { install(it).getOrThrow() }
    }

    private fun fetch(url: String, maxBytes: Int): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            val code = connection.responseCode
            check(code == HttpURLConnection.HTTP_OK) { "Server answered HTTP $code for $url" }
            // Reading one byte past the limit detects oversize bodies without reading them fully.
            // With the 256 KiB limit that is 262145 bytes, which fails the check below.
            val bytes = connection.inputStream.use { it.readNBytesCompat(maxBytes + 1) }
            check(bytes.size <= maxBytes) { "File is too large: $url" }
            return bytes
        } finally {
            connection.disconnect()
        }
    }

    private fun parseAndValidate(json: String): ParserRules {
        val rules = ParserRules.fromJson(json)
        val problems = rules.validate()
        require(problems.isEmpty()) { problems.joinToString("\n") }
        return rules
    }

    private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        while (out.size() < limit) {
            // Capping each read at the remaining room means the result never exceeds limit.
            val count = read(buf, 0, minOf(buf.size, limit - out.size()))
            if (count < 0) break
            out.write(buf, 0, count)
        }
        return out.toByteArray()
    }

    private companion object {
        const val SIGNING_KEY_ASSET = "rules_signing_public.key"
        const val ASSET = "parser_rules.json"
        const val MAX_BYTES = 256 * 1024
    }
}
