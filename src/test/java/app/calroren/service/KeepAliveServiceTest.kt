/*
 * Starts KeepAliveService through Robolectric as the system would, then checks what it shows and
 * does. It covers the foreground notification with id 1 and alerts with id 2, a rebind request for
 * the listener, and owner heartbeats relayed to a paired counter. It also covers a silence alert
 * that fires only once, the notification-access alert and the counter's owner-gone warning. title
 * and text read those notifications' extras through the shadow NotificationManager, and waitFor
 * polls because the service works off the test thread.
 */
package app.calroren.service

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import app.calroren.PaymentApp
import app.calroren.data.Role
import app.calroren.freshSettings
import app.calroren.link.PairingSide
import app.calroren.listener.PaymentListenerService
import app.calroren.pairing
import app.calroren.relayMessages
import app.calroren.testGraph
import app.calroren.waitFor
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowTextToSpeech

/** KeepAliveService as Android starts it: its foreground notification, its ticks and alerts. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {
    private val app: PaymentApp = ApplicationProvider.getApplicationContext()
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun title(id: Int) = shade.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)
    private fun text(id: Int) = shade.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Writes this app's listener component into the secure setting that lists enabled notification
     * listeners, as granting access would.
     */
    private fun grantAccess() = Settings.Secure.putString(
        app.contentResolver, "enabled_notification_listeners",
        "${app.packageName}/${PaymentListenerService::class.java.name}",
    )

    /**
     * A listener created and disconnected before the service starts, so the service finds it down
     * and asks for a rebind.
     */
    private fun listenerDown() =
        Robolectric.buildService(PaymentListenerService::class.java).create().get().onListenerDisconnected()

    /**
     * create followed by startCommand with flags 0 and startId 1, matching the system's start
     * sequence.
     */
    private fun start() = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).get()

    @Test fun runsInForegroundRebindsTheListenerAndSendsHeartbeats() {
        val counter = pairing(PairingSide.OWNER).also(testGraph.pairings::add)
        freshSettings { it.copy(role = Role.OWNER) }
        grantAccess()
        listenerDown()
        val service = start()
        val foreground = shadowOf(service)
        assertEquals(1, foreground.lastForegroundNotificationId)
        assertEquals("Listening for payments",
            foreground.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        waitFor("a rebind request") { ShadowNotificationListenerService.getRebindRequestCount() > 0 }
        // The "Starting…" text is replaced once the first tick has run.
        waitFor("the status line") { text(1) != "Starting…" }
        waitFor("the owner's heartbeat") {
            relayMessages(counter).any { it.type == "heartbeat" && it.status?.notificationAccess == true }
        }
    }

    @Test fun warnsOnceWhenTheBankFallsSilent() {
        val minute = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        freshSettings {
            // Open hours from a minute ago to two minutes ahead, so now falls inside them, with a
            // silence threshold of one hour.
            it.copy(heartbeatEnabled = true, silenceHours = 1, openStart = (minute + 1439) % 1440, openEnd = (minute + 2) % 1440)
        }
        runBlocking {
            // At 1 ms after the epoch, the last bank notification and listener connection look
            // decades old, far past one hour.
            testGraph.settings.markBankNotification(1)
            testGraph.settings.markListenerConnected(1)
            testGraph.settings.markHeartbeatWarned(0)
        }
        grantAccess()
        start()
        waitFor("the silence alert") { title(2) == "No bank notifications for 1h" }
        // Clearing every notification means any alert seen afterwards was posted again.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Advances the main looper by a minute so that the next tick runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        waitFor("the next tick") { text(1) != null }
        // This wait is expected to time out. runCatching swallows the failure, so the null check
        // below decides the result.
        runCatching { waitFor("a second alert", 2) { title(2) != null } }
        assertNull(title(2))
    }

    @Test fun alertsWhenNotificationAccessIsOff() {
        freshSettings()
        // An empty list of enabled listeners means notification access is off.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        start()
        waitFor("the access alert") { title(2) == "Payments will NOT be announced" }
        assertEquals("Notification access is OFF – tap to fix", text(1))
    }

    @Test fun counterWarnsAndSaysWhenTheOwnerIsGone() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // A COUNTER pairing created an hour ago that has never had a heartbeat.
        testGraph.pairings.add(pairing(PairingSide.COUNTER, createdAt = System.currentTimeMillis() - 3_600_000L))
        freshSettings { it.copy(role = Role.COUNTER, chime = false) }
        start()
        waitFor("the owner-gone alert") { title(2) == "Owner phone not connected" }
        assertEquals("Owner phone not connected – tap for details", text(1))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        waitFor("the spoken warning") { tts.spokenTextList.any { it.startsWith("Warning. The owner phone is not connected") } }
        assertTrue(text(2)!!.startsWith("Peer "))
    }
}
