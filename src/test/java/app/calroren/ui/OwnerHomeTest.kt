package app.calroren.ui

import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.calroren.core.PaymentEvent
import app.calroren.testGraph
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The owner home and the payments list it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class OwnerHomeTest : OwnerKit() {
    private val now = System.currentTimeMillis()
    private val zone = TimeZone.getDefault()

    /** Two payments today (Aisha first, then Hassan) and one yesterday, as the listener saves them. */
    private fun payments() = runBlocking {
        val today = dayRange(0).first
        listOf("AISHA" to today + 1_000, "HASSAN" to now, "OLD" to today - 1_000).forEachIndexed { i, (who, at) ->
            testGraph.payments.save(PaymentEvent("bml", "Bank of Maldives", 10_000L + i * 15_050, "MVR", who, "", at), true)
        }
    }

    /** Sets the time zone in which it is now [hour] o'clock. */
    private fun hourNow(hour: Int) =
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(hour - (now / 3_600_000 % 24).toInt())))

    @After fun zoneBack() = TimeZone.setDefault(zone)

    @Test fun homeShowsTodayBannersAndLocks() {
        hourNow(12)
        start()
        payments()
        see("MVR 350.50")
        see("2 payments · last at ${timeText(now)}")
        see("HASSAN"); see("AISHA")
        assertEquals(0, rule.onAllNodesWithText("OLD").fetchSemanticsNodes().size)
        // Left open past midnight, home moves on to the new day: at 6 o'clock Aisha's is yesterday's.
        hourNow(6)
        rule.mainClock.advanceTimeBy(61_000)
        gone("AISHA")
        see("1 payment · last at")
        // The first banner tells of notification access; its fix opens the system screen.
        see("Notification access is off")
        tap("Fix")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
        // Lock: a protected section asks for the PIN again.
        rule.onNodeWithContentDescription("Lock").performClick()
        tap("Counter display")
        see("This section is protected by the PIN.")
        type("PIN", "9999")
        tap("Unlock")
        see("Wrong PIN. 4 tries left before a pause.")
        type("PIN", "1234")
        tap("Unlock")
        see("Pick QR image")
    }

    @Test fun paymentsListsTodayNewestFirst() {
        start(pin = false)
        payments()
        see("HASSAN")
        tap("Payments")
        see("2 payments")
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("HASSAN") < top("AISHA"))
        assertEquals(0, rule.onAllNodesWithText("OLD").fetchSemanticsNodes().size)
    }
}
