package app.calroren.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Wraps the platform text toolbar and offers only Paste; copy, cut and select-all are left out.
 * The menu is hidden when there is nothing to paste. Everything else delegates to the platform toolbar.
 */
private class PasteOnlyToolbar(private val platform: TextToolbar) : TextToolbar {
    override val status: TextToolbarStatus get() = platform.status
    override fun hide() = platform.hide()

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // A null paste callback means there is nothing to paste, so the menu is hidden. The other
        // callbacks are passed as null to drop those items.
        if (onPasteRequested == null) platform.hide()
        else platform.showMenu(rect, null, onPasteRequested, null, null)
    }
}

/**
 * A text field for keys and tokens: the text stays hidden and its toolbar offers Paste only, so a
 * secret can be put in but not copied out.
 */
@Composable
fun SecretField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    CompositionLocalProvider(LocalTextToolbar provides PasteOnlyToolbar(LocalTextToolbar.current)) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text(label) },
            modifier = modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
        )
    }
}
