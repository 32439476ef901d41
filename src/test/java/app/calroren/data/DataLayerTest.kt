/*
 * Writes payments, samples, settings, logos and handled-notification records through the running
 * app's graph. It reads them back through newly built objects over the same files, as a restart
 * would. The raw database files and the seen-notifications file are also read directly, to check
 * that names and message text are not stored readable. Each test starts from fresh settings.
 */
package app.calroren.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.calroren.core.NotificationTracker
import app.calroren.core.PaymentEvent
import app.calroren.core.link.LogoChunks
import app.calroren.freshSettings
import app.calroren.testGraph
import java.io.File
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A 1x1 PNG. */
val PNG: ByteArray = Base64.getDecoder()
    .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

/**
 * Payments, samples, settings, handled notifications and logos, written through the app's graph and
 * read back as a restarted app would. Native graphics: the legacy BitmapFactory shadow takes any
 * bytes for an image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataLayerTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** What a restarted app builds over the same files. */
    private fun reopened() = AppDatabase.build(ctx).let { PaymentRepository(it.paymentDao(), it.sampleDao(), DataCipher(ctx)) }

    /** Every byte of payments.db and its journal files. */
    private fun rawDb() = ctx.getDatabasePath("payments.db").parentFile!!.listFiles()!!
        .filter { it.name.startsWith("payments.db") }.joinToString { it.readText(Charsets.ISO_8859_1) }

    @Before fun setUp() = freshSettings()

    @Test fun paymentsKeptAcrossRestartWithoutSenderOrTextInClear() = runBlocking {
        val now = System.currentTimeMillis()
        testGraph.payments.save(PaymentEvent("bml", "BML", 15000, "MVR", "AISHATH RIFA", "MVR 150.00 from AISHATH RIFA", now), true)
        testGraph.payments.save(PaymentEvent("mib", "MIB", 500, "MVR", null, "You have received MVR 5.00", now + 1), false)
        val again = reopened()
        // Rows come back newest first: the second save, at now + 1, is listed first.
        val rows = again.between(0, Long.MAX_VALUE).first()
        assertEquals(listOf(null, "AISHATH RIFA"), rows.map { it.sender })
        assertEquals(listOf("You have received MVR 5.00", "MVR 150.00 from AISHATH RIFA"), rows.map { it.rawText })
        assertEquals(listOf(false, true), rows.map { it.announced })
        // A payment with the same bank, amount and time, but no sender and empty text, still
        // counts as logged.
        assertTrue(again.isLogged(PaymentEvent("bml", "BML", 15000, "MVR", null, "", now)))
        val raw = rawDb()
        // The bank label is stored readable, while the sender and the message text are not.
        assertTrue(raw.contains("MIB") && !raw.contains("RIFA") && !raw.contains("have received"))
        // A value this phone's key didn't seal reads as null, not as a crash.
        assertNull(again.cipher.decrypt("bm90IHNlYWxlZCBieSB0aGlzIHBob25l"))
    }

    @Test fun samplesKeptEncryptedAndDroppedAfterADay() = runBlocking {
        val now = System.currentTimeMillis()
        // The timestamp is one millisecond past the sample lifetime, so this sample is dropped.
        // Only the copy stamped now is kept.
        val old = SampleEntity(timestamp = now - PaymentRepository.SAMPLE_LIFETIME - 1, packageName = "mv.com.bml.mib", text = "old", outcome = "none")
        testGraph.payments.saveSample(old)
        testGraph.payments.saveSample(old.copy(timestamp = now, text = "MVR 20 from HASSAN ALI", outcome = "credit 2000"))
        val kept = reopened().recentSamples().first()
        assertEquals(listOf("MVR 20 from HASSAN ALI" to "credit 2000"), kept.map { it.text to it.outcome })
        assertTrue(rawDb().let { it.contains("mv.com.bml.mib") && !it.contains("HASSAN") })
    }

    @Test fun settingsReadBackNormalisedAndUnreadableOnesGiveDefaults() = runBlocking {
        testGraph.settings.update { it.copy(shopName = "Rifa Store", relayServer = "https://ntfy.sh/") }
        val again = SettingsRepository(ctx).current()
        assertEquals("Rifa Store", again.shopName)
        // The stored relay address is rewritten on read rather than kept as typed.
        assertEquals("https://notify-host.example", again.relayServer)
        // Corrupt JSON under the settings key gives default settings, with an empty shop name,
        // instead of an error.
        ctx.dataStore.edit { it[stringPreferencesKey("settings_json")] = "{broken" }
        assertEquals("", SettingsRepository(ctx).current().shopName)
    }

    @Test fun ownerLogoPreparedFromAPhotoAndKeptAcrossRestart() {
        // Random opaque pixels, with alpha forced to 255, compress poorly. A 1600 by 1200 photo of
        // them has to be shrunk to fit MAX_BYTES.
        val noise = Random(1).let { r -> IntArray(1600 * 1200) { r.nextInt() or (0xff shl 24) } }
        val photo = File(ctx.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(noise, 1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        testGraph.logos.saveOwnerLogo(LogoStore.prepare(ctx, Uri.fromFile(photo)))
        val logo = LogoStore(ctx).ownerLogo()!!
        assertTrue(logo.size <= LogoChunks.MAX_BYTES)
        assertTrue(BitmapFactory.decodeByteArray(logo, 0, logo.size).width in 48..512)
        // The prepared owner logo also passes the counter's size and format check.
        assertTrue(testGraph.logos.saveCounterLogo(logo))
        testGraph.logos.removeOwnerLogo()
        assertNull(LogoStore(ctx).ownerLogo())
        val text = File(ctx.cacheDir, "notes.txt").apply { writeText("not an image") }
        assertThrows(IllegalArgumentException::class.java) { LogoStore.prepare(ctx, Uri.fromFile(text)) }
    }

    @Test fun counterTakesOnlyImagesUpTo48Kb() {
        assertFalse(testGraph.logos.saveCounterLogo("not an image".toByteArray()))
        // A valid PNG followed by MAX_BYTES of zeros is over the limit and is refused.
        assertFalse(testGraph.logos.saveCounterLogo(PNG + ByteArray(LogoChunks.MAX_BYTES)))
        assertNull(LogoStore(ctx).counterLogo())
    }

    @Test fun handledNotificationsRememberedAcrossRestartAsHashesOnly() {
        val key = "0|mv.com.bml.mib|7|null|10123"
        val text = "MVR 150.00 from AISHATH RIFA"
        // On restore, the same key reports only texts the tracker has not handled yet, here just
        // "new".
        SeenNotifications(ctx).save(NotificationTracker().apply { fresh(key, "mv.com.bml.mib", 1000, listOf(text)) }.export())
        val restarted = NotificationTracker().apply { restore(SeenNotifications(ctx).load()) }
        assertEquals(listOf("new"), restarted.fresh(key, "mv.com.bml.mib", 1000, listOf(text, "new")))
        assertFalse(File(ctx.filesDir, "seen_notifications.txt").readText().contains("RIFA"))
    }
}
