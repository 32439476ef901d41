package app.calroren.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.calroren.graph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Asks for the PIN in place of a protected section. [headline] says what is protected; [onClose]
 * leaves without unlocking. The right PIN unlocks [AppLock], and the caller then shows the section.
 */
@Composable
fun PinPrompt(headline: String, onClose: () -> Unit) {
    val graph = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val lockedUntil = remember { mutableLongStateOf(0L) }
    // A lockout from an earlier visit is still counted down.
    LaunchedEffect(Unit) { lockedUntil.longValue = graph.settings.current().pinLockedUntil }
    val secondsLeft = rememberLockoutSeconds(lockedUntil) { error = null }

    val submit: () -> Unit = {
        // busy stops a second check from starting while one runs.
        if (!busy && pin.isNotEmpty() && secondsLeft == 0L) scope.launch {
            busy = true
            error = pinPromptUnlock(graph, onUnlocked = { pin = "" }, lockedUntil, pin)
            if (error != null) pin = ""
            busy = false
        }
    }
    Page(
        bottomBar = {
            PrimaryButton("Unlock", submit, enabled = pin.isNotEmpty() && secondsLeft == 0L && !busy)
        },
    ) {
        TopBar("Locked", onClose = onClose)
        Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            PinEntryContent(secondsLeft, headline, error)
        }
        PinField(pin, { pin = it }, "PIN", onDone = submit)
    }
}

/**
 * Seconds left of the lockout that ends at [lockedUntil] (wall clock), ticking once a second;
 * [onOver] runs when a lockout has run out.
 */
@Composable
internal fun rememberLockoutSeconds(lockedUntil: MutableLongState, onOver: () -> Unit): Long {
    var secondsLeft by remember { mutableLongStateOf(0L) }
    LaunchedEffect(lockedUntil.longValue) {
        while (true) {
            // Rounded up, so the last second shows as 0:01 rather than 0:00.
            secondsLeft = ((lockedUntil.longValue - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0)
            if (secondsLeft == 0L) break
            delay(1000)
        }
        if (lockedUntil.longValue > 0) onOver()
    }
    return secondsLeft
}

/** A hidden field for a PIN: digits only, at most 12, on the number keyboard. */
@Composable
internal fun PinField(value: String, onValueChange: (String) -> Unit, label: String, onDone: () -> Unit = {}) {
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onValueChange(v.filter { it in '0'..'9' }.take(12)) },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}
