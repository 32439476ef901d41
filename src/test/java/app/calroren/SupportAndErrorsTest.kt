/*
 * Covers two app paths. Polling the support site for team replies should raise notification 4 once
 * per new reply and mark the conversation unread. An uncaught exception should leave a last entry
 * in ErrorLog that the diagnostics screen shows.
 */
package app.calroren

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import app.calroren.core.link.EasyPos
import app.calroren.data.AppSettings
import app.calroren.service.ErrorLog
import app.calroren.ui.DiagnosticsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Replies from the support team (site stand-in), and failures nobody caught. */
@RunWith(RobolectricTestRunner::class)
class SupportAndErrorsTest {
    @get:Rule val rule = createComposeRule()
    private val app: PaymentApp = ApplicationProvider.getApplicationContext()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!

    @Test fun newTeamReplyRaisesItsNotificationOnce() {
        val ref = EasyPos.openConversation(SITE, "T3 Shop", "whatsapp", "7000000", "Is it working?", "")
        freshSettings { it.copy(supportId = ref.id, supportSecret = ref.secret) }
        runBlocking { testGraph.checkSupportReplies() }
        assertNull(shadowOf(manager).getNotification(4))

        admin("$SITE/admin/reply", """{"id": "${ref.id}", "text": "Yes, all good"}""")
        runBlocking { testGraph.checkSupportReplies() }
        val note = shadowOf(manager).getNotification(4)!!
        assertEquals("Yes, all good", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(runBlocking { testGraph.settings.current() }.supportUnread)

        // After cancelling every notification, polling again raises nothing for the same reply, so
        // a reply already notified is remembered.
        manager.cancelAll()
        runBlocking { testGraph.checkSupportReplies() }
        assertNull(shadowOf(manager).getNotification(4))
    }

    @Test fun uncaughtFailureIsRecordedAndShown() {
        // The exception ends the worker thread, and join waits until that thread has finished,
        // including its uncaught-exception handling, before the log is read.
        Thread({ throw IllegalStateException("t3 went wrong") }, "t3-worker").apply { start(); join() }
        val last = ErrorLog.last(app)!!
        assertTrue(last, last.endsWith("uncaught on t3-worker: IllegalStateException: t3 went wrong"))

        rule.setContent { DiagnosticsScreen(AppSettings(), onBack = {}) }
        // The diagnostics screen scrolls, so the error line is scrolled into the composed area
        // before assertExists looks for it.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Last error: $last"))
        rule.onNodeWithText("Last error: $last").assertExists()
    }
}
