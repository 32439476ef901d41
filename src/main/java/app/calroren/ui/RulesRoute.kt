/*
 * Shows the bank rules screen and reports what each action on it did. The rules state from
 * graph.rules is collected as Compose state and drives both the status card and the reset button.
 * A file import, the address section and the reset dialog each write their outcome into one shared
 * message, which appears as a neutral banner under the status card. Installing and resetting go
 * through graph.rules; the screen only passes input in and shows the result.
 */
package app.calroren.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.calroren.data.AppSettings
import app.calroren.graph

/**
 * The bank rules: which rules are in use, import from a file, share, update from a signed
 * address, and go back to the rules built into the app.
 */
@Composable
fun RulesRoute(settings: AppSettings, onBack: () -> Unit) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    // Collected with the lifecycle, so the status card and the reset button follow each change to
    // graph.rules.state without a manual refresh.
    val rulesState = graph.rules.state.collectAsStateWithLifecycle()
    // Seeded once from settings.rulesUrl; later changes to settings do not overwrite what the user
    // has typed.
    val url = remember { mutableStateOf(settings.rulesUrl) }
    // Null shows no banner; each import, address update or reset replaces the text left by the one
    // before.
    val message = remember { mutableStateOf<String?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    // A picked file is installed only when it passes the same checks as a download.
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // Reading the file and installing both run on the IO dispatcher; only the finished
            // Result comes back to be turned into banner text.
            message.value = withContext(Dispatchers.IO) {
                runCatching {
                    // The !! turns a null stream into an exception, which runCatching catches, so
                    // it ends as "Not installed: ..." like any other failure.
                    context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
                }.mapCatching { graph.rules.install(it).getOrThrow() }
            }.fold(
                onSuccess = { "Installed version ${it.version}" },
                onFailure = { "Not installed: ${it.message}" },
            )
        }
    }

    Page {
        TopBar("Bank rules", onBack)
        SectionCard(contentPadding = PaddingValues(16.dp)) { RulesStatusContent(rulesState) }
        message.value?.let { Banner(it, Tone.Neutral) }

        SectionCard { with(RulesSectionContent(import, graph, context)) { Content() } }

        SectionTitle("Update from an address")
        SectionCard(contentPadding = PaddingValues(16.dp)) { RulesUrlSection(graph, url, message) }

        // Only custom rules can be reset.
        if (rulesState.value.isCustom) {
            AppButton("Go back to the built-in rules", { confirmReset = true }, style = ButtonStyle.Quiet)
        }
    }

    if (confirmReset) {
        ConfirmDialog(
            "Go back to the built-in rules?",
            "The custom rules are removed. The rules built into this version are used again.",
            "Reset",
            {
                // The reset runs straight from the click, and the message is set without waiting
                // for any result from resetToBundled.
                graph.rules.resetToBundled()
                message.value = "Back to the built-in rules"
            },
            { confirmReset = false },
        )
    }
}
