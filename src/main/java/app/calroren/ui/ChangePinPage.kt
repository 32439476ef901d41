/*
 * Walks the owner through a PIN change as a small state machine kept in remembered Compose state:
 * which step it is on, what has been typed, the first new entry, an error, and a busy flag. The
 * button and the keyboard's done action both call the same next lambda, which moves the step
 * forward. Checking the current PIN is handed to pinPromptUnlock, which shares lockedUntil with
 * the countdown that blocks input.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.calroren.core.PinHasher
import app.calroren.graph
import kotlinx.coroutines.launch

/**
 * Changes the PIN in three steps ([PinStep]): the current PIN (wrong tries count as at the
 * prompt), the new one, then the new one again. Saving goes back with onBack and says so in a
 * snackbar.
 */
@Composable
fun ChangePinPage(onBack: () -> Unit) {
    val graph = LocalContext.current.graph
    // This scope belongs to the page, so a current-PIN check still running is cancelled if the
    // page leaves the composition.
    val scope = rememberCoroutineScope()
    // The save and its snackbar outlive this page, which closes as soon as the PIN is saved.
    val activityScope = LocalLifecycleOwner.current.lifecycleScope
    val snackbar = LocalSnackbar.current
    var step by remember { mutableStateOf(PinStep.CURRENT) }
    var pin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // pinPromptUnlock may set this value, and rememberLockoutSeconds turns it into secondsLeft.
    // The lambda given to rememberLockoutSeconds clears the error.
    val lockedUntil = remember { mutableLongStateOf(0L) }
    val secondsLeft = rememberLockoutSeconds(lockedUntil) { error = null }

    // The guard repeats the button's enabled check because onDone from the keyboard reaches here
    // without passing through the button.
    val next: () -> Unit = {
        if (!busy && pin.isNotEmpty() && secondsLeft == 0L) when (step) {
            PinStep.CURRENT -> scope.launch {
                busy = true
                // The returned error, or null, replaces the shown one. Only a successful unlock
                // moves the page on to the new-PIN step.
                error = pinPromptUnlock(graph, onUnlocked = { step = PinStep.NEW }, lockedUntil, pin)
                // The field is emptied whether the PIN was right or wrong.
                pin = ""
                // While busy is true, a second submit is ignored during the suspended check.
                busy = false
            }
            PinStep.NEW ->
                if (PinHasher.isValidPin(pin)) {
                    // The first entry is kept so the repeat step can compare against it.
                    newPin = pin
                    error = null
                    step = PinStep.REPEAT
                    pin = ""
                } else {
                    error = "Use 4 to 12 digits."
                }
            PinStep.REPEAT ->
                if (pin == newPin) {
                    // busy is never reset on this path, because the page closes once the PIN is
                    // saved.
                    busy = true
                    activityScope.launch {
                        graph.lock.setPin(newPin)
                        // The page leaves before the snackbar shows. The snackbar state comes from
                        // the host and outlives this page.
                        onBack()
                        showPinChangedSnackbar(snackbar)
                    }
                } else {
                    // A mismatch starts the new PIN over.
                    error = "The PINs don't match. Choose the new PIN again."
                    // The old newPin is left in place; it is overwritten when the new-PIN step
                    // passes again.
                    step = PinStep.NEW
                    pin = ""
                }
        }
    }

    Page(
        bottomBar = {
            PrimaryButton(
                if (step == PinStep.REPEAT) "Save PIN" else "Next",
                next,
                enabled = pin.isNotEmpty() && secondsLeft == 0L && !busy,
            )
        },
    ) {
        TopBar("Change PIN", onBack = onBack)
        // The first step uses the shared prompt content, which shows the lockout countdown and the
        // error. The later steps show the error under the heading instead.
        if (step == PinStep.CURRENT) {
            Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                PinEntryContent(secondsLeft, "Enter your current PIN first.", error)
            }
        } else {
            Heading(
                if (step == PinStep.NEW) "New PIN" else "Repeat the new PIN",
                if (step == PinStep.NEW) "4 to 12 digits. Staff need it to open settings." else "Enter the new PIN once more.",
            )
            error?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // One field serves all three steps. next empties it whenever the step changes.
        PinField(
            pin,
            { pin = it },
            when (step) {
                PinStep.CURRENT -> "Current PIN"
                PinStep.NEW -> "New PIN"
                PinStep.REPEAT -> "New PIN again"
            },
            onDone = next,
        )
    }
}
