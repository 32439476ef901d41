package app.calroren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.link.CounterPairing
import app.calroren.link.PairingState

/**
 * Counter side of pairing, inside the connection screen: shows the offer QR for the owner phone
 * to scan, then takes the code the owner phone shows. [onDone] runs once the pairing is saved.
 * Leaving the panel before that cancels the session (see [CounterPairingDisposable]).
 */
@Composable
fun CounterPairingPanel(settings: AppSettings, onDone: () -> Unit) {
    val graph = LocalContext.current.graph
    // Each try starts a fresh session with a new offer code.
    var attempt by remember { mutableIntStateOf(0) }
    val pairing = remember(attempt) {
        CounterPairing(
            settings.relayServer,
            settings.relayToken.ifBlank { null },
            settings.deviceName,
            graph.pairings,
            graph.scope,
        ).also { it.start() }
    }
    DisposableEffect(pairing) { CounterPairingDisposable(pairing) }
    val state by pairing.state.collectAsStateWithLifecycle()
    LaunchedEffect(state) {
        if (state is PairingState.Done) onDone()
    }
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        when (val current = state) {
            is PairingState.ShowCode -> {
                Text(
                    "On the owner phone, open Counter devices, tap Pair a counter device and scan this code.",
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                QrImage(payload = current.qr, size = 260.dp)
            }
            is PairingState.EnterCode -> {
                // Kept per session, so a wrong code stays in the field to be corrected.
                var code by remember(pairing) { mutableStateOf("") }
                Text(
                    "Type the code shown on ${current.peerName}",
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                // The owner phone shows the six digits in groups ("123 456"); only digits are kept.
                Field(
                    value = code,
                    onValueChange = { typed -> code = typed.filter { it.isDigit() }.take(6) },
                    label = "Code",
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboard = KeyboardType.NumberPassword,
                    isError = current.error != null,
                )
                current.error?.let { Banner(it, Tone.Error) }
                PrimaryButton("Pair", onClick = { pairing.submitCode(code) }, enabled = code.length == 6)
            }
            is PairingState.Failed -> {
                Banner(current.message, Tone.Error)
                PrimaryButton("Try again", onClick = { attempt++ })
            }
            PairingState.Done -> Text("Paired", style = MaterialTheme.typography.titleMedium)
            // Working while the offer is made and while the owner's relay details are awaited.
            else -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(
                    "Connecting…",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
