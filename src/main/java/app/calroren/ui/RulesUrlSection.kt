package app.calroren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.calroren.AppGraph

/**
 * The signed rules address field, the signing-key warning, and the Update-from-address button.
 */
@Composable
internal fun RulesUrlSection(
    graph: AppGraph,
    url: MutableState<String>,
    message: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Field(
            value = url.value,
            onValueChange = { url.value = it.trim() },
            label = "Signed rules address (https://…)",
            keyboard = KeyboardType.Uri,
        )
        // Without a signing key, signed rules can't be accepted, so the button below stays disabled.
        if (graph.rules.signingPublicKey() == null) {
            Hint(
                "This build has no rules signing key, so updating from a URL is off. See README → " +
                    "Signed rules.",
            )
        }
        ActionButton(
            text = "Update from address",
            onClick = { downloadRules(graph, message, url) },
            style = ButtonStyle.Secondary,
            enabled = url.value.startsWith("https://") &&
                graph.rules.signingPublicKey() != null,
        )
    }
}
