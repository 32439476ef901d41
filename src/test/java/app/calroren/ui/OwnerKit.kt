package app.calroren.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.calroren.RELAY
import app.calroren.core.PayMvQrParser
import app.calroren.core.link.LinkJson
import app.calroren.core.link.LinkMessage
import app.calroren.core.link.NtfyClient
import app.calroren.data.AppSettings
import app.calroren.freshSettings
import app.calroren.link.Pairing
import app.calroren.link.PairingSide
import app.calroren.link.PairingStore
import app.calroren.testGraph
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Drives MainActivity from the owner home. A class may ask for a tall screen (every page whole, no
 * scrolling), except where a popup menu or a dialog with a text field shows: those never idle there.
 */
abstract class OwnerKit {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Setup done (plus [change]) and, when [pin], the PIN 1234 set, which also unlocks. */
    fun start(pin: Boolean = true, change: (AppSettings) -> AppSettings = { it }) {
        freshSettings { change(it.copy(setupDone = true)) }
        if (pin) runBlocking { testGraph.lock.setPin("1234") }
        see("Received today")
    }

    fun see(text: String, ms: Long = 20_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun gone(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Taps, in turn, the first node showing each of [texts]. */
    fun tap(vararg texts: String) = texts.forEach {
        see(it)
        rule.onAllNodesWithText(it)[0].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    fun type(label: String, text: String) = rule.onAllNodesWithText(label)[0].performTextReplacement(text)

    fun settings() = runBlocking { testGraph.settings.current() }

    /** Answers the activity the app last started for a result with [data]. */
    fun answer(data: Intent) = shadowOf(rule.activity).run {
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /** The activity the app last started (a settings screen, a share sheet). */
    fun started(): Intent = shadowOf(app).nextStartedActivity

    /** Answers the picker the app just opened with a content Uri that reads [bytes]. */
    fun pick(bytes: ByteArray) = answer(Intent().setData(Uri.parse("content://t5/" + UUID.randomUUID()).also {
        shadowOf(app.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() }
    }))

    /** A paired counter: an owner-side pairing whose topic on the relay stand-in the test reads. */
    fun counter(name: String = "Till"): Pairing = Pairing(
        UUID.randomUUID().toString(), PairingSide.OWNER, name, RELAY, null,
        "pa_" + UUID.randomUUID().toString().replace("-", ""),
        PairingStore.encodeKey(Random.nextBytes(32)), System.currentTimeMillis(),
    ).also { testGraph.pairings.add(it) }

    /** What reached [p]'s topic, read until a message that is [last] has come. */
    fun received(p: Pairing, last: (LinkMessage) -> Boolean): List<LinkMessage> {
        val got = mutableListOf<LinkMessage>()
        val sub = NtfyClient(p.server, p.token).subscribe(p.topic, "all")
        val timer = Timer().apply { schedule(20_000) { sub.close() } }
        sub.read { e ->
            val m = e.message?.takeIf { e.event == "message" }?.let { LinkJson.open(p.keyBytes, p.topic, it) }
            if (m != null) got += m
            if (m != null && last(m)) sub.close()
        }
        timer.cancel()
        check(got.any(last)) { "Not on the relay: ${got.map { it.type }}" }
        return got
    }
}

/** A static PayMV QR payload for [name] and [account]. */
fun payMv(name: String, account: String): String {
    fun t(tag: String, v: String) = tag + "%02d".format(v.length) + v
    val merchant = t("00", "mv.favara.mpqr") + t("01", "MALBMVMV") + t("03", account)
    val body = t("00", "01") + t("01", "11") + t("26", merchant) + t("53", "462") + t("59", name) + "6304"
    return body + PayMvQrParser.crc16(body)
}

/** A PNG of [text] as a QR code; a blank image for null. */
fun qrPng(text: String?): ByteArray {
    val m = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) }
    val pixels = IntArray(300 * 300) { if (m?.get(it % 300, it / 300) == true) Color.BLACK else Color.WHITE }
    val out = ByteArrayOutputStream()
    Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
}

/** POSTs [json] to a stand-in's admin endpoint. */
fun post(url: String, json: String): String = (URL(url).openConnection() as HttpURLConnection).run {
    requestMethod = "POST"
    doOutput = true
    setRequestProperty("Content-Type", "application/json")
    outputStream.use { it.write(json.toByteArray()) }
    inputStream.use { it.readBytes().decodeToString() }
}
