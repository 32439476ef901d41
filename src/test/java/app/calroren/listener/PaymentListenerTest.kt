/*
 * Drives PaymentListenerService the way the system would, posting StatusBarNotification objects
 * built for the bank package. It checks the results through the app's shared graph: stored
 * payments, recorded outcome samples, settings status, spoken text and messages relayed to a
 * paired counter. waitFor polls because processing happens off the test thread. Before each test
 * the speech engine is marked ready. The tests cover the full path, the settings filters, bank
 * signature checks, bank SMS read from the system messaging app, and recovery after a reconnect or
 * restart without repeats.
 */
package app.calroren.listener

import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import app.calroren.BANK
import app.calroren.PaymentApp
import app.calroren.data.AppSettings
import app.calroren.data.Role
import app.calroren.data.SeenNotifications
import app.calroren.freshSettings
import app.calroren.installBank
import app.calroren.link.PairingSide
import app.calroren.pairing
import app.calroren.relayMessages
import app.calroren.testGraph
import app.calroren.waitFor
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowTextToSpeech

/** Bank notifications posted to the listener, through PaymentProcessor as the app wires it. */
@RunWith(RobolectricTestRunner::class)
class PaymentListenerTest {
    private val app: PaymentApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so each read shadows the most recently created engine.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    /**
     * Each sbn call takes the next id, so two built notifications never share a key unless the
     * same object is posted again.
     */
    private var nextId = 0

    /** Robolectric's engine never reports itself ready; the app's Announcer waits for that. */
    @Before fun ttsReady() = tts.onInitListener.onInit(TextToSpeech.SUCCESS)


    /**
     * A bank notification with the amount in its text and a fixed masked account ending in 1234.
     * Both when and postTime are set to [at], so an older [at] makes a late notification.
     */
    private fun sbn(amount: String, at: Long = System.currentTimeMillis()) = StatusBarNotification(
        BANK, BANK, ++nextId, null, 0, 0,
        Notification.Builder(app, "bank").setSmallIcon(1).setContentTitle("BML").setWhen(at)
            .setContentText("You have received MVR $amount from ALI AHMED to 7730***1234.").build(),
        Process.myUserHandle(), null, at,
    )

    private fun listener() = Robolectric.buildService(PaymentListenerService::class.java).create().get()
    private fun payments() = runBlocking { testGraph.payments.between(0, Long.MAX_VALUE).first() }
    /**
     * The tests that read these outcomes turn recordSamples on first.
     */
    private fun outcomes() = runBlocking { testGraph.payments.recentSamples().first().map { it.outcome } }
    private fun status() = runBlocking { testGraph.settings.status.first() }
    /**
     * Only payment announcements count, so warnings and other speech don't change the sizes being
     * checked.
     */
    private fun spoken() = tts.spokenTextList.filter { it.startsWith("Payment received") }

    @Test fun paymentIsStoredSpokenAndSentToCounters() {
        // An OWNER-side pairing on this phone, so the payment should be relayed to its counter.
        val counter = pairing(PairingSide.OWNER).also(testGraph.pairings::add)
        freshSettings { it.copy(role = Role.OWNER, chime = false) }
        // The second argument stands for the bank's signature. A later install with different
        // bytes is refused in bankAppMustKeepItsSignature.
        installBank(app, "0a0b")
        val before = System.currentTimeMillis()
        val service = listener()
        service.onListenerConnected()
        // Checking >= before makes sure the value was written during this test.
        waitFor("the connection time") { status().listenerConnectedAt >= before }

        service.onNotificationPosted(sbn("150.00"))
        // 150.00 parses to 15_000 minor units.
        waitFor("the payment stored") { payments().singleOrNull()?.amountMinor == 15_000L }
        waitFor("the payment spoken") { spoken().size == 1 }
        waitFor("the payment at the counter") {
            relayMessages(counter).any { it.type == "payment" && it.payment?.amountMinor == 15_000L }
        }
        service.onListenerDisconnected()
        waitFor("the disconnection time") { status().listenerDisconnectedAt >= before }
    }

    @Test fun settingsDecideWhatIsSpoken() {
        installBank(app, "0a0b")
        val service = listener()
        // Each call applies [set] on top of freshSettings, with samples recorded and the chime
        // off. It then posts and waits for an outcome containing [outcome].
        fun post(amount: String, outcome: String, at: Long = System.currentTimeMillis(), set: (AppSettings) -> AppSettings = { it }) {
            freshSettings { set(it.copy(recordSamples = true, chime = false)) }
            service.onNotificationPosted(sbn(amount, at))
            waitFor(outcome) { outcomes().any { outcome in it } }
        }
        // Only another bank is enabled, so this one is skipped.
        post("101.00", "Bank of Maldives is turned off") { it.copy(enabledBanks = setOf("mib")) }
        // The chosen account doesn't fit the masked account ending in 1234.
        post("102.00", "account that isn't chosen") { it.copy(accountsToAnnounce = listOf("7730000099998888")) }
        // 103.00 is 10_300 minor units, below the 50_000 minimum.
        post("103.00", "(not spoken: below minimum amount)") { it.copy(minAmountMinor = 50_000) }
        testGraph.pairings.add(pairing(PairingSide.OWNER))
        // Owner role with a paired counter and local speech off, so the payment is relayed rather
        // than spoken.
        post("103.50", "(not spoken: sent to counter phones)") { it.copy(role = Role.OWNER, speakLocally = false) }
        // Minutes since midnight, from 0 to 1439.
        val minute = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        post("104.00", "(not spoken: quiet hours)") {
            // Quiet hours run from one minute before now to two minutes after, wrapping around
            // midnight. At 23:59, minute 1439, the start is 1438 and the end is 1.
            it.copy(quietHoursEnabled = true, quietStart = (minute + 1439) % 1440, quietEnd = (minute + 2) % 1440)
        }
        val at = System.currentTimeMillis()
        // The chosen account shares the 7730 prefix and 1234 ending shown in the masked text.
        post("105.00", "(announced)", at) { it.copy(accountsToAnnounce = listOf("7730000001234")) }
        // Same amount, text and time as the post before, but a new notification id, so duplicates
        // are caught by content.
        post("105.00", "Duplicate, ignored", at)
        waitFor("the payment spoken") { spoken().isNotEmpty() }
        // Of all the posts, only 105.00 was announced.
        assertEquals(listOf(10_500L), payments().filter { it.announced }.map { it.amountMinor })
        assertEquals(1, spoken().size)
    }

    @Test fun bankAppMustKeepItsSignature() {
        freshSettings { it.copy(recordSamples = true) }
        val service = listener()
        service.onNotificationPosted(sbn("150.00"))
        // Before installBank the package isn't installed, so no signature can be read.
        waitFor("no signature to check") { outcomes().any { "Can't check the signature of $BANK" in it } }
        installBank(app, "0a0b")
        service.onNotificationPosted(sbn("151.00"))
        waitFor("the first signature trusted") { outcomes().any { "(announced)" in it } }
        // Reinstalling with 0c0d changes the signature, so 152.00 is refused and an alert is
        // posted.
        installBank(app, "0c0d")
        service.onNotificationPosted(sbn("152.00"))
        waitFor("another signature refused") { outcomes().any { "Not trusted: The app signature of $BANK changed" in it } }
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals("Bank app could not be verified", alert.extras.getString(Notification.EXTRA_TITLE))
        // Only 151.00 was stored. The unchecked post and the re-signed post left no payment.
        assertEquals(listOf(15_100L), payments().map { it.amountMinor })
    }

    @Test fun bankSmsIsReadFromThePhonesOwnMessagesApp() {
        freshSettings { it.copy(recordSamples = true) }
        val sms = "com.google.android.apps.messaging"
        // The package is installed with FLAG_SYSTEM, as a messages app that ships with the phone.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = sms
            applicationInfo = ApplicationInfo().apply { packageName = sms; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        val at = System.currentTimeMillis()
        // A chat with one ordinary message and one bank line. The single outcome checked below
        // shows that only the bank line was taken.
        val chat = Notification.MessagingStyle(Person.Builder().setName("Me").build())
            .addMessage("Lunch at 1?", at, Person.Builder().setName("Friend").build())
            .addMessage("You have received MVR 170.00 from ALI AHMED to 7730***1234.", at, Person.Builder().setName("BML").build())
        listener().onNotificationPosted(StatusBarNotification(sms, sms, 1, null, 0, 0,
            Notification.Builder(app, "sms").setSmallIcon(1).setStyle(chat).build(), Process.myUserHandle(), null, at))
        // 170.00 is shown as MVR 170.
        waitFor("the bank SMS") { outcomes().any { "MVR 170 from ALI AHMED (announced)" in it } }
        assertEquals(1, outcomes().size)
    }

    @Test fun reconnectedListenerRecoversWhatItMissed() {
        freshSettings { it.copy(chime = false) }
        installBank(app, "0a0b")
        val service = listener()
        val handled = sbn("160.00")
        service.onNotificationPosted(handled)
        waitFor("the first payment") { payments().size == 1 }
        service.onListenerDisconnected()

        // The shadow lets the test set what the service finds active when it reconnects.
        val shade = Shadow.extract<ShadowNotificationListenerService>(service)
        // The already handled notification is active again, along with a new one and one posted
        // ten minutes ago.
        shade.addActiveNotification(handled)
        shade.addActiveNotification(sbn("161.00"))
        shade.addActiveNotification(sbn("162.00", System.currentTimeMillis() - 10 * 60_000L))
        service.onListenerConnected()
        waitFor("the missed payments") { payments().size == 3 }
        waitFor("the recent one spoken") { spoken().size == 2 }
        val announced = payments().associate { it.amountMinor to it.announced }
        // 160.00 is not stored twice. The new 161.00 is announced, and the ten-minute-old 162.00
        // is stored but not spoken.
        assertEquals(mapOf(16_000L to true, 16_100L to true, 16_200L to false), announced)
    }

    @Test fun restartedAppDoesNotRepeatWhatItHandled() {
        freshSettings()
        installBank(app, "0a0b")
        val handled = sbn("180.00")
        listener().onNotificationPosted(handled)
        waitFor("the payment") { payments().size == 1 }
        // A processor as a restarted app builds it, on the same stores, finds both still showing.
        val g = testGraph
        // A new SeenNotifications over the app context finds what the first processor recorded.
        val restarted = PaymentProcessor(g.settings, g.rules, g.payments, g.announcer, g.link, g.bankVerifier, SeenNotifications(app), g.scope)
        // Each Incoming is built from the notification's package, key, when, title and text, and
        // post time. The handled one is skipped, which leaves two payments.
        for (n in listOf(handled, sbn("181.00"))) restarted.recover(PaymentProcessor.Incoming(
            BANK, n.key, n.notification.`when`, "BML", listOf(n.notification.extras.getString(Notification.EXTRA_TEXT)!!), n.postTime))
        waitFor("the missed payment") { payments().size == 2 }
        assertEquals(listOf(18_000L, 18_100L), payments().map { it.amountMinor }.sorted())
    }
}
