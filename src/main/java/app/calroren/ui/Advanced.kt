/*
 * Builds the advanced settings screen: a version line that calls an unlock callback after a quick
 * run of taps, a route that connects the app graph's settings store and a relay check, and the
 * screen content itself. AdvancedRoute turns each settings change into a transform and launches it
 * on a coroutine against graph.settings, so AdvancedContent only works through callbacks. The
 * content keeps local drafts of the relay server and access key and checks the server format
 * locally. On Save it awaits checkRelay, and only if that returns null does it pass a copy of the
 * settings to onUpdate.
 */
package app.calroren.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.calroren.data.AppSettings
import app.calroren.graph

import kotlinx.coroutines.launch

/**
 * Version text; seven taps, each within 1.5 seconds of the last, call [onUnlock].
 */
@Composable
fun VersionLine(onUnlock: () -> Unit, version: String = "0.1.0") {
    var clickCount by remember { mutableIntStateOf(0) }
    // lastClick starts at 0, so the first tap always counts as the start of a new run.
    var lastClick by remember { mutableLongStateOf(0L) }
    Text(
        "Version $version", Modifier.fillMaxWidth()
            .clickable(remember { MutableInteractionSource() }, null) {
                val now = System.currentTimeMillis()
                // For example, taps 1.0s apart keep adding to the count, while a gap of 1500 ms or
                // more starts the count again at 1.
                clickCount = if (now - lastClick < 1500) clickCount + 1 else 1
                lastClick = now
                // Resetting to 0 means seven more quick taps are needed to call onUnlock again.
                if (clickCount >= 7) { clickCount = 0; onUnlock() }
            }.padding(vertical = 12.dp),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

@Composable
fun AdvancedRoute(
    settings: AppSettings,
    isOwner: Boolean,
    onBack: () -> Unit,
    onRules: (() -> Unit)?,
    onDiagnostics: () -> Unit,
) {
    val graph = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    // Keyed on scope and graph so the lambda stays the same between recompositions. launch returns
    // a Job, so the trailing Unit gives the lambda the Unit return type that AdvancedContent
    // expects. The write runs asynchronously and callers cannot wait for it.
    val onUpdate = remember(scope, graph) {
        { transform: (AppSettings) -> AppSettings ->
            scope.launch { graph.settings.update(transform) }; Unit
        }
    }
    // Has no keys, so the same checking lambda is kept for as long as this composable stays in the
    // composition.
    val checkRelay = remember<suspend (String) -> String?> { { url: String -> RelayCheck.problem(url) } }
    AdvancedContent(settings, isOwner, onUpdate, onBack, onRules, onDiagnostics, checkRelay)
}

/**
 * Support & advanced configuration: relay server settings, bank rules and diagnostics.
 */
@Composable
fun AdvancedContent(
    settings: AppSettings,
    isOwner: Boolean,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    onBack: () -> Unit,
    onRules: (() -> Unit)?,
    onDiagnostics: () -> Unit,
    checkRelay: suspend (String) -> String?,
) {
    val snackbar = LocalSnackbar.current
    // Keyed on the stored value, so when the saved server or key changes, the draft resets to it
    // and any unsaved edit is dropped.
    var relayServerDraft by remember(settings.relayServer) { mutableStateOf(settings.relayServer) }
    var relayTokenDraft by remember(settings.relayToken) { mutableStateOf(settings.relayToken) }
    var relayProblem by remember { mutableStateOf<String?>(null) }
    val relayChanged = relayServerDraft != settings.relayServer || relayTokenDraft != settings.relayToken
    val relayValid = relayServerDraft.startsWith("https://") && relayServerDraft.length > 8
    // The drafts are read through their state holders when the lambda runs, so it saves what is
    // currently typed.
    val onApplyRelay = remember(settings, onUpdate, checkRelay, snackbar) {
        suspend {
            // Check the relay before saving it.
            relayProblem = checkRelay(relayServerDraft)
            if (relayProblem == null) {
                // Copies the settings passed into the transform, not the captured settings value.
                onUpdate { s -> s.copy(relayServer = relayServerDraft, relayToken = relayTokenDraft) }
                snackbar.showSnackbar("Saved")
            }
        }
    }

    Page {
        TopBar("Advanced", onBack)
        Banner("For EasyPOS support. Changing these can stop payments reaching your counters.", Tone.Warning)

        SectionTitle("Relay server")
        SectionCard(contentPadding = PaddingValues(16.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Trims on every edit and clears any earlier check result, so the error banner and
                // error state go away as soon as the user types.
                Field(relayServerDraft, { relayServerDraft = it.trim(); relayProblem = null },
                      "Server", keyboard = KeyboardType.Uri, isError = !relayValid || relayProblem != null)
                SecretField(relayTokenDraft, { relayTokenDraft = it.trim() }, "Access key")
                Hint(if (isOwner) "Counters paired from now on use this relay. Counters already paired keep theirs until paired again."
                     else "Used only when the owner phone is too old to send its own details while pairing.")
                // Enabled only when a draft differs from the saved value and the server passes the
                // local check.
                ActionButton("Save", onApplyRelay, enabled = relayChanged && relayValid, style = ButtonStyle.Secondary)
            }
        }
        relayProblem?.let { Banner(it, Tone.Error) }

        SectionCard {
            // Bank rules only appear when a handler is given.
            onRules?.let {
                ListRow("Bank rules", "How bank notifications are read",
                        leading = Icons.Filled.Code, onClick = it)
                // The divider appears only together with the bank rules row, separating it from
                // Diagnostics.
                RowDivider()
            }
            ListRow("Diagnostics", leading = Icons.Filled.MonitorHeart, onClick = onDiagnostics)
        }
    }
}
