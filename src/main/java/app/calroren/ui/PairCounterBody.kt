/*
 * Shows the body of the counter-pairing screen, chosen by the current PairingState. In Compare it
 * shows the peer's name, the code split into groups of three, and a waiting spinner. In Failed it
 * shows an error banner with the state's message, and every other state shows a "Connecting…"
 * spinner. Only in Compare does it add numbered steps, a hint and a quiet button that calls
 * pairing.confirm().
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TabletAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.calroren.link.OwnerPairing
import app.calroren.link.PairingState

@Composable
internal fun ColumnScope.PairCounterBody(
    state: State<PairingState>,
    pairing: OwnerPairing,
) {
    // The status area sits in its own full-width column so its items are centred and spaced 14dp
    // apart, apart from the rest of the page.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Binding the value to current lets each branch use it smart-cast, so Compare's peerName
        // and code and Failed's message can be read directly.
        when (val current = state.value) {
            is PairingState.Compare -> {
                IconBadge(
                    icon = Icons.Filled.TabletAndroid,
                    size = 56.dp,
                )
                Text(
                    "Type this code on ${current.peerName}",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // chunked(3) groups from the start, so "123456" shows as "123 456" and a
                // seven-character code "1234567" shows as "123 456 7". An empty code shows as an
                // empty string.
                Text(
                    current.code.chunked(3).joinToString(" "),
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    Text(
                        "Waiting for the counter…",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            is PairingState.Failed ->
                Banner(current.message, Tone.Error)
            else -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    Text(
                        "Connecting…",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    // The state is read again here because these items sit outside the status column, directly in
    // the caller's ColumnScope. They stack with the parent's spacing, not the 14dp above.
    if (state.value is PairingState.Compare) {
        SectionCard {
            NumberedStep(1, "On the counter, type the code shown above.")
            RowDivider()
            NumberedStep(2, "The counter shows Paired and this page closes.")
        }
        // The counter confirms on its own once the code is typed.
        Hint(
            "This finishes by itself once the code is typed on the counter. " +
                "If the counter says the code is wrong, someone else may have " +
                "answered its QR code: cancel and start again.",
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // remember(pairing) keeps the same click lambda across recompositions while pairing
            // stays the same object. A different pairing gets a new lambda that confirms that
            // pairing. The button lets the user confirm by hand when the counter already shows
            // Paired.
            AppButton(
                "Counter already shows Paired",
                onClick = remember(pairing) { { pairing.confirm() } },
                style = ButtonStyle.Quiet,
            )
        }
    }
}
