/*
 * Renders the editable welcome and after-payment texts and the payer-name switch. Each control
 * writes straight into the MutableState it was given, so the caller owns and saves these values.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.calroren.core.link.DisplayConfig

/** Section card with the Welcome and After-payment rows and the payer-name switch. */
@Composable
internal fun ColumnScope.DisplayMessagesContent(
    welcome: MutableState<String>,
    greeting: MutableState<String>,
    showNames: MutableState<Boolean>,
) {
    // On each edit, text longer than DisplayConfig.MAX_TEXT is cut to its first MAX_TEXT
    // characters, so a long paste is shortened rather than refused.
    Field(
        welcome.value,
        { welcome.value = it.take(DisplayConfig.MAX_TEXT) },
        "Welcome message",
        singleLine = false,
    )
    Field(
        greeting.value,
        { greeting.value = it.take(DisplayConfig.MAX_TEXT) },
        "After payment",
        Modifier.padding(top = 10.dp),
        singleLine = false,
    )
    // The hint text limits the effect to BML transfers.
    SwitchRow(
        "Show payer's name",
        showNames.value,
        "On the payment screen, for BML transfers",
        onCheckedChange = { showNames.value = it },
    )
}
