/*
 * Compose UI that walks the user through stopping this phone's brand from halting the app in the
 * background. KeepRunningCard lists the steps from PhoneBrand.guide(), offers buttons that open
 * system screens, and shows a checkbox whose state belongs to the caller. KeepRunningRoute puts
 * that card on a full page, reads keepRunningConfirmed from the given settings and writes changes
 * back through graph.settings.update inside coroutines. TestAnnouncementButton plays a sample
 * announcement with the current settings.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.service.PhoneBrand
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The card holds no state of its own: the checkbox shows confirmed, and each toggle goes to
 * onConfirm, so the caller must store the new value or the box won't change. Compact mode adds a
 * section title with the brand name; the full page passes false because its TopBar already shows
 * that name.
 */
@Composable
fun KeepRunningCard(
    confirmed: Boolean,
    compact: Boolean = true,
    onConfirm: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the guide from being rebuilt on every recomposition.
    val guide = remember { PhoneBrand.guide() }
    if (compact) SectionTitle("Keep running on ${guide.name}")
    SectionCard {
        guide.steps.forEachIndexed { index, step ->
            if (index > 0) RowDivider()
            NumberedStep(index + 1, step)
        }
        RowDivider()
        Column(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When the guide lists no brand screens, only the App info button appears.
            if (guide.screens.isNotEmpty()) {
                AppButton(
                    "Open auto-start settings",
                    {
                        // Fall back to App info when the brand screen can't be opened
                        if (!PhoneBrand.openBackgroundSettings(context)) {
                            // openBackgroundSettings returns false when it can't open the brand
                            // screen, and then App info opens instead.
                            SystemScreens.appInfo(context)
                        }
                    },
                    style = ButtonStyle.Secondary,
                    icon = Icons.AutoMirrored.Filled.OpenInNew,
                )
            }
            AppButton(
                "Open App info",
                { SystemScreens.appInfo(context) },
                style = ButtonStyle.Secondary,
                icon = Icons.AutoMirrored.Filled.OpenInNew,
            )
        }
        RowDivider()
        // The whole row is toggleable, so tapping the text also flips the value.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(
                    value = confirmed,
                    role = Role.Checkbox,
                    onValueChange = onConfirm,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onCheckedChange leaves click handling to the row, so one tap doesn't toggle
            // twice.
            Checkbox(
                checked = confirmed,
                onCheckedChange = null,
                modifier = Modifier.padding(end = 12.dp),
            )
            Text("I've done these on this phone", style = MaterialTheme.typography.bodyLarge)
        }
    }
    Hint("Menu names differ a little between phone versions.", Modifier.padding(horizontal = 4.dp))
}

/** Full page with the keep-running guide for this phone's brand. */
@Composable
fun KeepRunningRoute(settings: AppSettings, onBack: () -> Unit) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val guide = remember { PhoneBrand.guide() }
    // Once keepRunningConfirmed is true, the settings passed in recompose this page with no bottom
    // bar.
    Page(
        bottomBar = if (!settings.keepRunningConfirmed) {
            {
                AppButton("I've done these", {
                    // The settings update is a suspend call, so it runs in the composition's
                    // scope, and the snackbar shows only after the update returns.
                    scope.launch {
                        graph.settings.update { it.copy(keepRunningConfirmed = true) }
                        snackbar.showSnackbar("Thanks, you're all set")
                    }
                })
            }
        } else null,
    ) {
        TopBar("Keep running on ${guide.name}", onBack)
        // Strict brands get a stronger warning than the general text.
        Text(
            if (guide.strict) {
                "This brand stops background apps unless you allow them by hand. " +
                    "Without these steps, payments are missed after a while."
            } else {
                "Do these so the phone doesn't stop the app in the background."
            },
            modifier = Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        KeepRunningCard(
            confirmed = settings.keepRunningConfirmed,
            compact = false,
            onConfirm = { v ->
                scope.launch { graph.settings.update { it.copy(keepRunningConfirmed = v) } }
            },
        )
    }
}

@Composable
fun TestAnnouncementButton(settings: AppSettings, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    ActionButton(
        "Play test announcement",
        {
            TestAnnouncement.play(context, settings)
            // Keeps the action running for 3000 ms after play returns, instead of letting it end
            // at once.
            delay(3000)
        },
        style = ButtonStyle.Secondary,
        icon = Icons.AutoMirrored.Filled.VolumeUp,
        modifier = modifier,
    )
}
