package app.calroren.core.link

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Client for the EasyPOS website and its relay: fetching the app configuration,
 * signing up a new shop, and the support conversation with the team.
 */
object EasyPos {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * What the website hands the app: where shops sign up, the token that admits the
     * app to the signup, and whether new shops are being accepted.
     */
    @Serializable
    data class AppConfig(
        val relayUrl: String = "",
        val signupToken: String = "",
        val acceptNew: Boolean = true
    )

    /** Fetches the app configuration; the relay it names must be reached over https. */
    fun appConfig(siteUrl: String): AppConfig {
        val (code, body) = request("GET", "${siteUrl.trimEnd('/')}/api/app-config", null)
        if (code != 200) throw IOException("The EasyPOS website answered HTTP $code")
        val config = json.decodeFromString<AppConfig>(body)
        if (!config.relayUrl.startsWith("https://"))
            throw IllegalArgumentException("EasyPOS isn't ready for new shops yet. Try again later.")
        return config
    }

    /** Register a brand-new shop with the shared relay and get its key back. */
    fun signup(relayUrl: String, signupToken: String, shopName: String, phone: String): String {
        val body = json.encodeToString(SignupRequest(shopName.trim().take(60), phone.trim().take(20), signupToken))
        val (code, reply) = request("POST", "${relayUrl.trimEnd('/')}/v1/signup", body)

        val response = runCatching { json.decodeFromString<SignupResponse>(reply) }.getOrNull()
        // Only a well-formed key counts as a successful signup.
        if (code == 200 && response != null && Regex("tk_[A-Za-z0-9]{29}").matches(response.key)) {
            return response.key
        }
        if (code !in 400..499) throw IOException("The relay answered HTTP $code")
        throw Refused(response?.error ?: ("EasyPOS didn't accept this shop (error $code). " +
                "Send us a message from Help and support."))
    }

    // ---- talking to us ---------------------------------------------------

    /** A message to the support team, as posted to /api/contact. */
    @Serializable data class ContactMessage(
        val name: String,
        val shop: String = "",
        val channel: String,
        val phone: String,
        val message: String,
        val source: String = "app",
        val diagnostics: String = ""
    )

    /** Ticket ref + secret the app keeps privately, to read replies and write back. */
    @Serializable data class ConversationRef(@SerialName("id") val id: String = "", val secret: String = "")

    /**
     * Send the first message from [name] (the shop), opening a conversation. Returns the ticket
     * the app keeps to poll replies, or an empty one if the reply can't be read.
     */
    fun openConversation(
        siteUrl: String, name: String, channel: String, phone: String, text: String, diagnostics: String
    ): ConversationRef {
        val message = ContactMessage(name, name, channel, phone, text, diagnostics = diagnostics)
        val url = "${siteUrl.trimEnd('/')}/api/contact"
        val (code, body) = request("POST", url, json.encodeToString(message))
        if (code != 200) throw failure(code, body, "The message wasn't accepted")
        return try { json.decodeFromString<ConversationRef>(body) } catch (e: Throwable) { ConversationRef() }
    }

    /** Percent-encodes a value for the query string. */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** The full thread - poll this to read the replies. */
    fun conversation(siteUrl: String, ref: ConversationRef): Conversation {
        val url = "${siteUrl.trimEnd('/')}/api/conversation?id=${enc(ref.id)}&secret=${enc(ref.secret)}"
        val (code, body) = request("GET", url, null)
        if (code != 200) throw failure(code, body, "The conversation wasn't found")
        return json.decodeFromString(body)
    }

    /** Write back (reply to the team). Returns the updated thread. */
    fun answer(siteUrl: String, ref: ConversationRef, text: String): Conversation {
        val url = "${siteUrl.trimEnd('/')}/api/conversation"
        val body = json.encodeToString(Answer(ref.id, ref.secret, text.trim().take(2000)))
        val (code, reply) = request("POST", url, body)
        if (code != 200) throw failure(code, reply, "The message wasn't accepted")
        return json.decodeFromString(reply)
    }

    @Serializable private data class Answer(
        @SerialName("id") val id: String, @SerialName("secret") val secret: String,
        val text: String
    )

    @Serializable data class Conversation(
        val name: String = "",
        val status: String = "",
        val messages: List<ConversationMessage> = emptyList()
    )

    @Serializable data class ConversationMessage(
        val from: String,
        val text: String,
        @SerialName("at") val at: Long
    )

    @Serializable private data class SignupRequest(val name: String, val phone: String, val signupToken: String)
    @Serializable private data class SignupResponse(val key: String = "", val shop: String = "", val error: String? = null)
    @Serializable private data class ErrorBody(val error: String? = null)

    /** The server refused it with a message the shop can read and act on. */
    class Refused(message: String) : IOException(message)

    /**
     * Map a failed reply. A 4xx is [Refused] carrying the server's own error text, or
     * the fallback with the code; anything else is a generic IOException.
     */
    private fun failure(code: Int, body: String, fallback: String): IOException {
        val reason = runCatching { json.decodeFromString<ErrorBody>(body).error }.getOrNull()
        return if (code in 400..499)
            Refused(reason ?: "$fallback (HTTP $code)")
        else IOException("The EasyPOS website answered HTTP $code")
    }

    /** -> (status code, body). Only https is allowed, apart from local hosts. */
    private fun request(method: String, url: String, body: String?): Pair<Int, String> {
        val target = URL(url)
        require(target.protocol == "https" || target.host == "127.0.0.1" || target.host == "localhost") {
            "Must use https://"
        }
        val connection = target.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // Only the first 64 KiB of the reply are kept.
            val text = stream?.use { it.readBytes().take(65536).toByteArray().decodeToString() }
            return code to (text ?: "")
        } finally {
            connection.disconnect()
        }
    }
}
