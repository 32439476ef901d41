package app.calroren.core.link

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json

/**
 * Plain HTTP against the relay broker (a ntfy server).
 */
class NtfyClient(server: String, private val token: String?, allowInsecureForTests: Boolean = false) {
    private val base = server.trim().trimEnd('/').also {
        require(it.startsWith("https://") || allowInsecureForTests) { "The relay server must use https://" }
    }
    private val json = Json { ignoreUnknownKeys = true }

    /** Publish one message. */
    fun publish(topic: String, body: String) {
        val conn = open("$base/${topicPath(topic)}")
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("X-Cache", "yes")
            conn.setRequestProperty("X-Firebase", "no")
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("Relay answered HTTP $code")
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /** The account behind [token], or null without a token or when the broker has no account endpoint. */
    fun account(): RelayAccount? {
        if (token.isNullOrBlank()) return null
        val conn = open("$base/v1/account")
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            return when (conn.responseCode) {
                200 -> json.decodeFromString(
                    RelayAccount.serializer(),
                    conn.inputStream.use { it.readBytes().decodeToString() },
                )
                // 401: the broker does not accept the token; reported as a distinct status.
                401 -> RelayAccount("unknown-key")
                // 404/405: the broker has no account endpoint.
                404, 405 -> null
                else -> throw IOException("Relay answered HTTP ${conn.responseCode}")
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Open a ntfy JSON subscription starting from [since]. */
    fun subscribe(topic: String, since: String): Subscription {
        val conn = open("$base/${topicPath(topic)}/json?since=${URLEncoder.encode(since, "UTF-8")}")
        conn.connectTimeout = 15_000
        // A long read timeout lets keepalives through while still catching a dead socket.
        conn.readTimeout = 90_000
        return Subscription(conn)
    }

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.useCaches = false
        return conn
    }

    private fun topicPath(topic: String): String {
        require(Regex("pp_[A-Za-z0-9_-]{24}|pa_[A-Za-z0-9_-]{32}").matches(topic)) { "Bad topic" }
        return topic
    }

    /** An open streaming subscription; [close] aborts it from another thread. */
    inner class Subscription(private val conn: HttpURLConnection) {
        @Volatile var closed = false; private set

        fun close() {
            closed = true
            conn.disconnect()
        }

        /**
         * Blocks reading the stream, handing each event to [onEvent]. Returns when the server
         * ends the stream or [close] is called; throws IOException on transport failure.
         */
        fun read(onEvent: (NtfyEvent) -> Unit) {
            try {
                val code = conn.responseCode
                if (code !in 200..299) throw IOException("Relay answered HTTP $code")
                conn.inputStream.bufferedReader().use { reader ->
                    while (!closed) {
                        val line = reader.readLine() ?: break
                        if (line.isBlank()) continue
                        val event = runCatching { json.decodeFromString(NtfyEvent.serializer(), line) }
                            .getOrNull() ?: continue
                        onEvent(event)
                    }
                }
            } catch (e: IOException) {
                if (!closed) throw e
            } finally {
                conn.disconnect()
            }
        }
    }

}
