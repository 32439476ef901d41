/*
 * Renders the rules status inside a caller's column, reading rulesState on each recomposition: a
 * title with the rules source and version, an error line when present, and a fixed hint.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.calroren.data.RulesRepository

/** Shows whether the rules are built-in or custom, their version, and any error. */
@Composable
internal fun ColumnScope.RulesStatusContent(rulesState: State<RulesRepository.State>) {
    // A true isCustom gives a title such as "Custom rules · version 3".
    val source = if (rulesState.value.isCustom) "Custom rules" else "Built-in rules"
    Text(
        "$source · version ${rulesState.value.rules.version}",
        style = MaterialTheme.typography.titleMedium,
    )
    // A null error adds no line, so the hint sits directly under the title.
    rulesState.value.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Hint(
        "Rules decide which bank notifications count as incoming payments. If the bank changes " +
            "its wording, update them here: no app update needed.",
        modifier = Modifier.padding(top = 6.dp),
    )
}
