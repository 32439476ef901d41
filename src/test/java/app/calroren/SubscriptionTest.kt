/*
 * Sets account states on the local relay's admin endpoint and checks what the app does with each:
 * the stopped flag, the reminder notification and whether an incoming bank payment is announced.
 * Each check starts from fresh settings that point at the relay with the given token. It then
 * moves Robolectric's clock forward, forces a check through the app graph and reads back the
 * resulting state.
 */
package app.calroren

import android.app.Notification
import android.app.NotificationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.calroren.listener.PaymentProcessor
import app.calroren.service.SubscriptionManager
import app.calroren.service.SubscriptionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The subscription check against the relay stand-in's account endpoint. SubscriptionManager reads
 * Robolectric's clock here, so checks can be spaced past its one-minute gap without waiting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.calroren.service"])
class SubscriptionTest {
    private val app: PaymentApp = ApplicationProvider.getApplicationContext()
    private val key = "t3-key-${System.nanoTime()}"

    /**
     * Sets this test's key to [state] on the relay. [more] is spliced raw into the JSON object, so
     * it must begin with a comma.
     */
    private fun account(state: String, more: String = "") =
        admin("$RELAY/admin/account", """{"key": "$key", "state": "$state"$more}""")

    private fun check(token: String = key): SubscriptionState {
        freshSettings { it.copy(relayServer = RELAY, relayToken = token, recordSamples = true, chime = false) }
        // Set absolutely from the shared counter. The first call lands at 1,000,000,000 + 1 ×
        // 120,000 = 1,000,120,000 ms and the next at 1,000,240,000, so the clock never goes back,
        // even across tests in one sandbox.
        SystemClock.setCurrentTimeMillis(1_000_000_000L + ++checks * 120_000L)
        runBlocking { testGraph.subscription.check(force = true) }
        return testGraph.subscription.state.value
    }

    /**
     * Title of notification id 3, or null when none is posted; the assertions treat it as the
     * subscription reminder.
     */
    private fun reminder() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(3)?.extras?.getString(Notification.EXTRA_TITLE)

    /** A bank payment through the app's processor: what it did with it. */
    private fun pay(amount: String): String {
        val now = System.currentTimeMillis()
        val text = "You have received MVR $amount from ALI AHMED to 7730***1234."
        // The key is built from the amount, so each payment is a distinct notification. The text
        // is worded as a credit from the bank app installed by the test.
        testGraph.processor.submit(PaymentProcessor.Incoming(BANK, "k$amount", now, "BML", listOf(text), now))
        var outcome: String? = null
        waitFor("the payment handled") {
            // Polls the recent samples until one outcome mentions this amount. That outcome says
            // whether the payment was announced, or why it was not spoken.
            outcome = runBlocking { testGraph.payments.recentSamples().first() }.map { it.outcome }
                .firstOrNull { "MVR $amount" in it }
            outcome != null
        }
        return outcome!!
    }

    @Test fun endedAccountStopsAnnouncingUntilRenewed() {
        installBank(app, "0a0b")
        account("active", """, "paidUntil": "2031-01-01", "daysLeft": 200""")
        assertFalse(check().stopped)
        assertNull(reminder())
        assertTrue("(announced)" in pay("100"))

        account("expired")
        assertTrue(check().stopped)
        assertEquals("Your EasyPOS subscription has ended", reminder())
        // A restarted app reads the stop back from its store.
        assertTrue(runBlocking { SubscriptionManager(app, testGraph.settings, testGraph.pairings).stopped() })
        assertTrue("(not spoken: the EasyPOS subscription has ended)" in pay("101"))

        account("active")
        assertFalse(check().stopped)
        assertNull(reminder())
        assertTrue("(announced)" in pay("102"))
    }

    @Test fun checkSeesEachAccountState() {
        val unknown = "t3-unknown-${System.nanoTime()}"
        // An empty token yields no account at all.
        assertNull(check("").account)
        // An unknown key without a known account is no stop.
        check(unknown).let { assertFalse(it.stopped); assertNull(it.account) }

        account("grace", """, "paidUntil": "2030-01-01", "graceUntil": "2030-01-08"""")
        assertFalse(check().stopped)
        assertEquals("Your EasyPOS subscription ended on 1 Jan 2030", reminder())

        account("active", """, "paidUntil": "2030-01-04", "daysLeft": 3""")
        assertFalse(check().stopped)
        assertEquals("Your EasyPOS subscription ends in 3 days", reminder())

        // An account has now been seen for this install, so the same unknown key that earlier gave
        // no stop now counts as one.
        assertTrue(check(unknown).stopped)
        assertEquals("Your EasyPOS connection was stopped", reminder())

        account("blocked")
        assertTrue(check().stopped)
        assertEquals("Your EasyPOS service is paused", reminder())

        account("active", """, "paidUntil": "2031-01-01", "daysLeft": 200""")
        check().let { assertFalse(it.stopped); assertEquals("active", it.account?.state) }
        assertNull(reminder())
    }

    private companion object {
        /** Checks so far in this sandbox: each moves the clock on two minutes. */
        var checks = 0
    }
}
