/*
 * Lays out the voice settings in cards and holds no state of its own. Every value is read from
 * settings, and each control sends onUpdate a transform that copies one field. The caller applies
 * that transform, and the new settings flow back in as the next settings. The test and
 * text-to-speech rows, and the warning banner's action, only call the callbacks they are given.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.calroren.core.VoiceLanguage
import app.calroren.data.AppSettings

/**
 * The voice settings: language, volume, the payer's name, quiet hours, a test announcement and
 * the phone's text-to-speech settings. Changes go to [onUpdate] as a transform.
 *
 * [dhivehiReady] is false when recordings are missing, so Dhivehi falls back to English;
 * [ttsProblem] is the speech engine's complaint, if any.
 */
@Composable
fun VoiceSection(
    settings: AppSettings,
    dhivehiReady: Boolean,
    ttsProblem: String?,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    onTest: () -> Unit,
    onTtsSettings: () -> Unit,
    showPayerName: Boolean,
) {
    SectionTitle("Language")
    SectionCard(contentPadding = PaddingValues(16.dp)) {
        SegmentedChoice(
            listOf(VoiceLanguage.ENGLISH to "English", VoiceLanguage.DHIVEHI to "Dhivehi"),
            settings.language,
            { language -> onUpdate { it.copy(language = language) } },
        )
        // Only a warning: Dhivehi stays chosen and stored, and the hint shows just while Dhivehi
        // is picked but not ready.
        if (settings.language == VoiceLanguage.DHIVEHI && !dhivehiReady) {
            Hint(
                "Dhivehi recordings are missing in this version, so payments are read in English.",
                Modifier.padding(top = 8.dp),
            )
        }
    }

    // The label is the volume times 100, cut to a whole number, so 0.5 shows "50%". A moved value
    // is clamped to 0..1 before it is stored.
    SectionCard {
        // Whole percent steps from 0 to 100.
        SliderRow(
            title = "Volume",
            value = "${(settings.volume * 100).toInt()}%",
            slider = settings.volume,
            range = 0f..1f,
            onChange = { value -> onUpdate { it.copy(volume = value.coerceIn(0f, 1f)) } },
            steps = 9,
        )
        // Without showPayerName, the switch and its divider are left out, and speakSender is
        // neither shown nor changed here.
        if (showPayerName) {
            RowDivider()
            SwitchRow(
                title = "Say the payer's name",
                checked = settings.speakSender,
                detail = "When the bank names who paid",
                onCheckedChange = { on -> onUpdate { it.copy(speakSender = on) } },
            )
        }
    }

    SectionTitle("Quiet hours")
    SectionCard {
        SwitchRow(
            title = "Quiet hours",
            checked = settings.quietHoursEnabled,
            detail = "No announcements; payments are still saved",
            onCheckedChange = { on -> onUpdate { it.copy(quietHoursEnabled = on) } },
        )
        // Turning quiet hours off keeps the stored times.
        if (settings.quietHoursEnabled) {
            RowDivider()
            // Each time picker stores only its own end of the range, as the minutes value it
            // returns; the other end is left as it was.
            TimeRow("From", settings.quietStart) { minutes -> onUpdate { it.copy(quietStart = minutes) } }
            RowDivider()
            TimeRow("Until", settings.quietEnd) { minutes -> onUpdate { it.copy(quietEnd = minutes) } }
        }
    }

    // Shown only when the engine reports a problem; its action opens the same text-to-speech
    // settings as the last row in the card below.
    ttsProblem?.let { Banner(it, Tone.Warning, actionLabel = "Open settings", onAction = onTtsSettings) }
    SectionCard {
        // The test only calls onTest; which announcement plays is up to the caller.
        ListRow("Play a test announcement", "A sample payment of MVR 250", Icons.AutoMirrored.Filled.VolumeUp, onTest)
        RowDivider()
        ListRow("Text-to-speech settings", "The phone's voice engine and its voices", Icons.Filled.RecordVoiceOver, onTtsSettings)
    }
}
