/*
 * Runs the support conversation and shop signup calls against the local site and relay servers. It
 * opens a conversation, sees a team reply turn the unread flag on, then answers and reloads the
 * thread. It also signs a shop up, so its settings and relay token are filled in. Both paths check
 * that a server refusal reaches the caller as EasyPos.Refused carrying the server's own message.
 */
package app.calroren

import app.calroren.core.link.EasyPos
import app.calroren.core.link.NtfyClient
import app.calroren.ui.joinEasyPosRelay
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportAndSignupTest {
    /** The support team's side of the site stand-in: a reply in conversation [id]. */
    private fun teamReply(id: String, text: String) {
        val c = URL("$SITE/admin/reply").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The reply is written straight into JSON without escaping, so [id] and [text] must not
        // contain quotes or backslashes.
        c.outputStream.use { it.write("""{"id":"$id","text":"$text"}""".toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    @Test fun supportConversationOpensLoadsAndAnswers() = runBlocking {
        freshSettings()
        val ref = EasyPos.openConversation(Edition.siteUrl, "T2 shop", "inapp", "", "The counter is silent", "")
        testGraph.settings.update { it.copy(supportId = ref.id, supportSecret = ref.secret) }
        testGraph.checkSupportReplies()
        assertFalse(testGraph.settings.current().supportUnread)
        teamReply(ref.id, "Restart the counter")
        testGraph.checkSupportReplies()
        assertTrue(testGraph.settings.current().supportUnread)
        // The answer is sent with spaces around it. The returned thread shows it trimmed, after
        // the opening message and the team reply.
        val answered = EasyPos.answer(Edition.siteUrl, ref, " Done, thanks ")
        assertEquals(
            listOf("you" to "The counter is silent", "easypos" to "Restart the counter", "you" to "Done, thanks"),
            answered.messages.map { it.from to it.text },
        )
        assertEquals(answered, EasyPos.conversation(Edition.siteUrl, ref))
        // Without its secret the conversation stays closed, and the site's reason is shown.
        val refused = assertThrows(EasyPos.Refused::class.java) { EasyPos.conversation(Edition.siteUrl, ref.copy(secret = "x")) }
        assertEquals("No such conversation.", refused.message)
    }

    @Test fun shopSignsUpAndGetsAKey() = runBlocking {
        freshSettings()
        // A blank name returns the message to show. A null return, as on the next line, means the
        // signup went through.
        assertEquals("Type your shop's name.", joinEasyPosRelay(testGraph, "  ", "7770003"))
        assertEquals(null, joinEasyPosRelay(testGraph, " T2 Cafe ", "7770003"))
        val s = testGraph.settings.current()
        // The trimmed shop name fills both shopName and deviceName, and the relay server is set to
        // RELAY.
        assertEquals(listOf(RELAY, "T2 Cafe", "T2 Cafe", "7770003"), listOf(s.relayServer, s.shopName, s.deviceName, s.supportPhone))
        assertTrue(s.relayToken, Regex("tk_[a-z0-9]{29}").matches(s.relayToken))
        assertEquals("T2 Cafe", NtfyClient(s.relayServer, s.relayToken).account()?.shop)
        // The relay's own refusal reaches the shop.
        val refused = assertThrows(EasyPos.Refused::class.java) { EasyPos.signup(RELAY, "wrong", "T2", "7770003") }
        assertEquals("This app isn't allowed to sign up shops.", refused.message)
    }
}
