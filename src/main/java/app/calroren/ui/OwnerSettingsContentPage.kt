/*
 * Builds the owner's settings screen as titled cards of rows, each showing a summary taken from
 * the current AppSettings. A row acts in one of three ways: it opens a sub-page by passing an
 * OwnerDest to onOpen, it sets a MutableState flag the caller owns (renaming, confirmSetup) so the
 * caller can show a dialog, or it writes a change through onUpdate. The check-in connection note
 * and the support row appear only when Edition.siteUrl is non-empty.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.calroren.Edition
import app.calroren.core.TimeWindow
import app.calroren.core.VoiceLanguage
import app.calroren.data.AppSettings

/**
 * onUpdate takes a function from old settings to new ones, not a finished value, so the caller
 * decides which settings object the copy is applied to.
 */
@Composable
internal fun ColumnScope.OwnerSettingsContentPage(
    onBack: () -> Unit,
    onOpen: (OwnerDest) -> Unit,
    version: String,
    s: AppSettings,
    hasCounters: Boolean,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    renaming: MutableState<Boolean>,
    onLockNow: () -> Unit,
    brandName: String,
    confirmSetup: MutableState<Boolean>,
) {
    TopBar("Settings", onBack)

    SectionTitle("Announcements")
    SectionCard {
        ListRow(
            title = "What to announce",
            subtitle = announceSummary(s),
            leading = Icons.Default.Campaign,
            onClick = { onOpen(OwnerDest.ANNOUNCE) },
        )
        RowDivider()
        ListRow(
            title = "Voice and quiet hours",
            subtitle = buildString {
                append(if (s.language == VoiceLanguage.DHIVEHI) "Dhivehi" else "English")
                // Volume is scaled by 100 and truncated, so 0.756 shows as 75%.
                append(" \u00b7 ${(s.volume * 100).toInt()}%")
                if (s.quietHoursEnabled) {
                    // The quiet window appears only while quiet hours are enabled; both ends go
                    // through TimeWindow.format.
                    append(" \u00b7 quiet ${TimeWindow.format(s.quietStart)}\u2013${TimeWindow.format(s.quietEnd)}")
                }
            },
            leading = Icons.AutoMirrored.Filled.VolumeUp,
            onClick = { onOpen(OwnerDest.VOICE) },
        )
    }

    SectionTitle("This phone")
    SectionCard {
        // Without paired counters this phone must speak, so the switch is shown on and locked.
        SwitchRow(
            "Read payments aloud here",
            s.speakLocally || !hasCounters,
            detail = if (hasCounters) null else "On until a counter device is paired",
            enabled = hasCounters,
            onCheckedChange = { v -> onUpdate { it.copy(speakLocally = v) } },
        )
        RowDivider()
        ListRow(
            "Device name", displayName(s),
            onClick = { renaming.value = true },
        )
    }

    SectionTitle("Counters")
    SectionCard {
        // Integer division truncates, so a check-in interval of 90_000 ms reads as "Every 1 min".
        // The connection note needs both a blank relay token and a non-empty site URL.
        ListRow(
            title = "Check-ins",
            subtitle = "Every ${s.checkInEveryMs / 60_000} min" +
                if (s.relayToken.isBlank() && Edition.siteUrl.isNotEmpty()) " \u00b7 not connected to EasyPOS" else "",
            leading = Icons.Default.Cloud,
            onClick = { onOpen(OwnerDest.CHECK_INS) },
        )
    }

    SectionTitle("Security and support")
    SectionCard {
        ListRow(
            "Change PIN",
            leading = Icons.Default.Pin,
            onClick = { onOpen(OwnerDest.CHANGE_PIN) },
        )
        RowDivider()
        // The lock callback is passed straight through, with no confirmation step first.
        ListRow("Lock now", leading = Icons.Default.Lock, onClick = onLockNow)
        RowDivider()
        ListRow(
            title = "Keep running on $brandName",
            subtitle = if (s.keepRunningConfirmed) "Done" else "Not finished",
            leading = Icons.Default.BatteryChargingFull,
            onClick = { onOpen(OwnerDest.KEEP_RUNNING) },
        )
        // The divider sits inside the condition, so no extra divider appears when the support row
        // is hidden.
        if (Edition.siteUrl.isNotEmpty()) {
            RowDivider()
            SupportRow(
                newReply = s.supportUnread,
                onClick = { onOpen(OwnerDest.SUPPORT) },
            )
        }
        RowDivider()
        // Tapping this row only sets confirmSetup; the caller handles the confirmation and any
        // reset.
        ListRow(
            "Run setup again", leading = Icons.Default.Refresh,
            onClick = { confirmSetup.value = true },
        )
    }

    // Seven quick taps on the version line are the only entry to the advanced page here.
    VersionLine(onUnlock = { onOpen(OwnerDest.ADVANCED) }, version = version)
}
