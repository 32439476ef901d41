/*
 * Lays out the support form inputs as one spaced column and writes every edit straight back into
 * MutableState holders owned by the caller, who reads them when submitting. Length caps and the
 * phone character filter run on each change, so stored values never exceed them. The phoneNeeded
 * flag only changes the phone label and does not block an empty phone here.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The “first-contact” field stack: name, message, channel, phone, and an
 * opt-in checkbox for attaching a check-up of this app. Editing the
 * message clears the current error.
 */
@Composable
internal fun ColumnScope.SupportFirstMessageFields(
    name: MutableState<String>,
    text: MutableState<String>,
    error: MutableState<String?>,
    channel: MutableState<String>,
    phone: MutableState<String>,
    attach: MutableState<Boolean>,
    phoneNeeded: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each change keeps only the first 60 characters, so pasting 70 characters stores 60.
        Field(
            name.value,
            { name.value = it.take(60) },
            "Your name",
        )
        // Messages are capped at 2000 characters.
        Field(
            value = text.value,
            onValueChange = { text.value = it.take(2000); error.value = null },
            label = "Message",
            singleLine = false,
        )
        Text(
            "Answer me",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        SegmentedChoice(CHANNELS, channel.value, { channel.value = it })
        // Characters other than digits, plus, space, parentheses and hyphen are dropped before the
        // 20-character cap, so typing "+1 (555) 010-99x" stores "+1 (555) 010-99".
        Field(
            value = phone.value,
            onValueChange = { c -> phone.value = c.filter { it.isDigit() || it in "+ ()-" }.take(20) },
            label = if (phoneNeeded) "Phone number" else "Phone number (optional)",
            keyboard = KeyboardType.Phone,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the checkbox toggles attach, because the label text beside it has no click
            // handler.
            Checkbox(
                checked = attach.value,
                onCheckedChange = { attach.value = it },
            )
            Text(
                "Attach a check-up of this app (no payments, no amounts)",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
