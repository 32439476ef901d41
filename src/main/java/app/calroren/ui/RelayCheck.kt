package app.calroren.ui

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks that a relay answers at its `/v1/health` route.
 */
object RelayCheck {

    /** A human-readable problem with the relay at [server], or null if it answers with a 2xx status. */
    suspend fun problem(server: String): String? = withContext(Dispatchers.IO) {
        try {
            // Trimming trailing slashes keeps the path from becoming //v1/health.
            val connection = URL("${server.trimEnd('/')}/v1/health").openConnection() as HttpURLConnection
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            try {
                // Reading the code sends the request, and a connect or read over 8 seconds throws
                // IOException.
                val code = connection.responseCode
                // Any 2xx counts as healthy; other statuses return a message.
                if (code in 200..299) null else "The relay answered with an error ($code). Check the address."
            } finally {
                connection.disconnect()
            }
        } catch (_: MalformedURLException) {
            "That isn't a valid address."
        } catch (_: IOException) {
            "Can't reach this relay. Check the address and this phone's internet, then try again."
        }
    }
}
