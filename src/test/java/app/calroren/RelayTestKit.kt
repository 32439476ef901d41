package app.calroren

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import app.calroren.core.link.LinkJson
import app.calroren.core.link.LinkMessage
import app.calroren.link.Pairing
import app.calroren.link.PairingSide
import app.calroren.link.PairingStore
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** A bank app of src/main/assets/parser_rules.json. */
const val BANK = "mv.com.bml.mib"

/** Installs (or replaces) the bank app, signed by [cert] (hex). */
fun installBank(context: Context, cert: String) = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
    packageName = BANK
    applicationInfo = ApplicationInfo().apply { packageName = BANK }
    signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert))) }
})

/** Runs the main looper until [done] holds; background work runs on real threads meanwhile. */
fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("Timed out waiting for $what")
}

/** A pairing of this phone on [side], on the relay stand-in, with a topic of its own. */
fun pairing(side: PairingSide, createdAt: Long = System.currentTimeMillis()): Pairing {
    val key = ByteArray(32).also(SecureRandom()::nextBytes)
    val id = ("t3" + System.nanoTime()).padEnd(24, '0').take(24)
    return Pairing(id, side, "Peer $id", RELAY, null, "pp_$id", PairingStore.encodeKey(key), createdAt)
}

/** The link messages the relay stand-in holds on the pairing's topic, opened with its key. */
fun relayMessages(p: Pairing): List<LinkMessage> {
    val conn = URL("$RELAY/${p.topic}/json?since=all").openConnection() as HttpURLConnection
    conn.readTimeout = 1500
    val out = mutableListOf<LinkMessage>()
    runCatching {
        conn.inputStream.bufferedReader().forEachLine { line ->
            val o = Json.parseToJsonElement(line).jsonObject
            if (o["event"]?.jsonPrimitive?.content == "message") {
                out += LinkJson.open(p.keyBytes, p.topic, o["message"]!!.jsonPrimitive.content)
            }
        }
    }
    conn.disconnect()
    return out
}

/** POSTs [json] to a stand-in's admin endpoint. */
fun admin(url: String, json: String) {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    conn.outputStream.use { it.write(json.toByteArray()) }
    check(conn.responseCode == 200) { "$url answered ${conn.responseCode}" }
    conn.disconnect()
}
