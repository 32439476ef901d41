package app.calroren.core.link

import java.net.URI
import java.util.Locale

/** Whether two relay URLs point at the same server (scheme, host and port, with 443 as the default port). */
fun sameRelay(a: String, b: String): Boolean {
    fun key(s: String): Triple<String?, String?, Int>? = runCatching {
        val uri = URI(s.trim().trimEnd('/'))
        Triple(
            uri.scheme?.lowercase(Locale.ROOT),
            uri.host?.lowercase(Locale.ROOT),
            if (uri.port == -1) 443 else uri.port,
        )
    }.getOrNull()?.takeIf { it.second != null }

    val first = key(a)
    return first != null && first == key(b)
}
