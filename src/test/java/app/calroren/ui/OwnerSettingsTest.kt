/*
 * Robolectric UI tests drive the owner's settings pages by their visible labels and check both the
 * summary text shown on return and the values stored in settings(). Each test calls start() first.
 * Several also check platform side effects through Robolectric shadows: the speech engine's spoken
 * text, MediaPlayer creation, the quiet-hours TimePickerDialog, and the action of the intent a row
 * launches. The support test posts a reply to the site's admin endpoint and waits for it to appear
 * in the conversation.
 */
package app.calroren.ui

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import app.calroren.RELAY
import app.calroren.SITE
import app.calroren.core.VoiceLanguage
import app.calroren.service.PhoneBrand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** The owner's settings and the pages they open. */
@RunWith(RobolectricTestRunner::class)
class OwnerSettingsTest : OwnerKit() {
    /**
     * Scrolls the Back button, found by content description, into view before clicking, because it
     * may be off the small test screen.
     */
    private fun back() = rule.onNodeWithContentDescription("Back").performScrollTo().performClick()

    @Test fun settingsNameDeviceAndChooseWhatToAnnounce() {
        start()
        tap("Settings", "Device name")
        type("Name shown on your counters", "Front phone")
        tap("Save")
        see("Front phone")
        tap("What to announce", "Commercial Bank of Maldives", "Warn when no payments arrive")
        see("Warn after")
        back()
        // Enabling CBM adds it to the two banks already on, and the summary also reports the
        // no-payments warning with its 2 h default; the assertion below compares a set, so bank
        // order does not matter.
        see("BML, CBM, MIB · warns after 2 h without payments")
        assertEquals(setOf("bml", "mib", "cbm"), settings().enabledBanks)
    }

    @Test fun voicePlaysTestAndSetsLanguageVolumePayerAndQuietHours() {
        start()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Calls the app's init listener with SUCCESS, as a ready speech engine would, before any
        // announcement is requested.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        tap("Settings", "Voice and quiet hours", "Say the payer's name")
        // Waits on the stored flag rather than the UI, so the test announcement is played only
        // after the toggle has been saved.
        rule.waitUntil(20_000) { settings().speakSender }
        tap("Play a test announcement")
        rule.waitUntil(20_000) { tts.spokenTextList.isNotEmpty() }
        // The spoken text doubles as the failure message, so a mismatch shows what was actually
        // said.
        assertTrue(tts.spokenTextList[0], tts.spokenTextList[0].endsWith("from Test Customer."))
        tap("Text-to-speech settings")
        assertEquals("com.android.settings.TTS_SETTINGS", started().action)
        // In Dhivehi the test announcement plays the recordings, not the speech engine.
        // Each clip must really play: a clip that fails is logged as "Could not play" and skipped.
        val played = mutableListOf<ShadowMediaPlayer>()
        // Registered before Dhivehi is chosen so that every clip player created by the next test
        // announcement is collected.
        ShadowMediaPlayer.setCreateListener { _, player -> played += player }
        tap("Dhivehi")
        rule.waitUntil(20_000) { settings().language == VoiceLanguage.DHIVEHI }
        tap("Play a test announcement")
        // Idling the main looper inside the wait lets queued player callbacks run; more than one
        // player means at least two clips were started.
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); played.size > 1 }
        // Mapping each Announcer log to message plus throwable makes any "Could not play" entry
        // show up in the failure.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("Announcer").map { "${it.msg} ${it.throwable}" })
        // The count stays at 1, from the earlier test announcement, which shows the Dhivehi
        // announcement did not go through the speech engine.
        assertEquals(1, tts.spokenTextList.size)
        // The first node that accepts SetProgress is taken to be the volume slider; setting it to
        // 0.5 should read back as 50%.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        see("50%")
        tap("No announcements; payments are still saved", "From")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(23, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        see("23:30")
        back()
        // Only the start time was changed, so the end of the quiet hours still reads 07:00.
        see("Dhivehi · 50% · quiet 23:30–07:00")
    }

    @Test fun keepRunningOpensAppInfoAndIsConfirmed() {
        start()
        // The row's label includes the brand guide's name, so the test builds it from
        // PhoneBrand.guide() rather than a fixed string.
        tap("Settings", "Keep running on ${PhoneBrand.guide().name}", "Open App info")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
        tap("I've done these")
        see("Thanks, you're all set")
        back()
        see("Done")
    }

    @Test fun checkInsConnectTheShopThroughTheSiteAndSetTheInterval() {
        start()
        tap("Connect")
        see("Check-ins")
        type("Shop name", "Ali Store")
        type("Phone number", "7771234")
        tap("Connect")
        see("Connected as Ali Store")
        assertEquals(RELAY, settings().relayServer)
        assertTrue(settings().relayToken.isNotBlank())
        tap("15")
        // 24 h × 60 min / 15 min = 96 check-ins a day, stored as 15 × 60 000 = 900 000 ms.
        see("every 15 minutes (96 messages a day)")
        assertEquals(15 * 60_000L, settings().checkInEveryMs)
    }

    @Test fun supportSendsTheFirstMessageAndShowsReplies() {
        start()
        tap("Settings", "Help and support")
        type("Shop name", "Ali Store")
        type("Message", "The counter is silent")
        tap("Send")
        see("We'll answer here.")
        // The reply is addressed by the supportId stored when the first message was sent; the
        // longer 40 s wait below allows time for it to arrive.
        post("$SITE/admin/reply", """{"id":"${settings().supportId}","text":"Pair it again"}""")
        see("Pair it again", 40_000)
        type("Message back to shop support", "Thanks")
        tap("Send")
        see("Thanks")
        see("The counter is silent")
        // Two taps: the link, then its confirmation.
        tap("Start a new conversation", "Start new")
        see("Send us a message")
    }
}
