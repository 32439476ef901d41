/*
 * Shows the owner's paired counter devices and handles the actions on them. DevicesRoute collects
 * the pairing list from the app graph and keeps only owner-side entries. It turns each one into a
 * CounterDevice with a tone and a status line, then hands the list and its callbacks to
 * DevicesContent to draw. Each row's menu sends only the device id back to the route. Resend and
 * unpair go through the link, while rename writes to the pairing store. Rename and unpair first
 * store a target device in state, and a non-null target is what shows the matching dialog.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.TabletAndroid
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.calroren.data.AppSettings
import app.calroren.data.Role
import app.calroren.graph
import app.calroren.link.PairingSide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * List of paired counter devices. Each row shows a status line taken from its pairing.
 * The owner can pair a new one, resend the display set, rename or unpair.
 */
@Composable
fun DevicesContent(
    devices: List<CounterDevice>,
    message: String?,
    onBack: () -> Unit,
    onPair: () -> Unit,
    onResend: (String) -> Unit,
    onUnpair: (String) -> Unit,
    onRename: (String) -> Unit = {},
) {
    // The pair button sits in the bottom bar, so it shows in both the empty and non-empty
    // branches.
    Page(
        bottomBar = { PrimaryButton("Pair a counter device", icon = Icons.Filled.Add, onClick = onPair) },
    ) {
        TopBar("Counter devices", onBack)
        if (devices.isNotEmpty()) {
            SectionCard(contentPadding = PaddingValues(start = 16.dp, end = 4.dp)) {
                // The index is used only to draw a divider between rows, so the first row has none
                // above it.
                devices.forEachIndexed { index, device ->
                    if (index > 0) RowDivider()
                    // This flag is remembered by its position inside the loop, so each row has its
                    // own menu state. If the list order changes, the flag stays with the position,
                    // not with the device.
                    var menu by remember { mutableStateOf(false) }
                    Row(
                        Modifier.heightIn(min = 72.dp).padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconBadge(Icons.Filled.TabletAndroid, size = 40.dp)
                        Column(Modifier.weight(1f).padding(start = 16.dp)) {
                            Text(device.name, style = MaterialTheme.typography.bodyLarge)
                            // Tone and detail arrive already worked out by DevicesRoute from the
                            // pairing's error and last-sent time.
                            StatusLabel(device.detail, device.tone, Modifier.padding(top = 2.dp))
                        }
                        // The Box anchors the dropdown to the overflow button it opens from.
                        Box {
                            IconButton(onClick = { menu = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "Options for ${device.name}")
                            }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                // Every item closes the menu before calling back with the device
                                // id. The route then looks the device up again by that id.
                                DropdownMenuItem(
                                    text = { Text("Resend gateway display") },
                                    onClick = { menu = false; onResend(device.id) },
                                )
                                DropdownMenuItem(
                                    text = { Text("Rename") },
                                    onClick = { menu = false; onRename(device.id) },
                                )
                                DropdownMenuItem(
                                    text = { Text("Unpair") },
                                    onClick = { menu = false; onUnpair(device.id) },
                                )
                            }
                        }
                    }
                }
            }
            Hint(
                "Payments, the QR, the logo and the messages go to every paired counter, encrypted.",
                Modifier.padding(horizontal = 4.dp),
            )
        } else {
            // The empty branch drops the hint about encrypted delivery and instead tells the user
            // to pair first.
            SectionCard(contentPadding = PaddingValues(20.dp)) {
                Text("No devices paired yet.", style = MaterialTheme.typography.titleSmall)
                Hint("Pair a counter device before resending the display set.")
            }
        }
    }
}

/** The stateful owner of [DevicesContent]. Pairings are derived; actions stay here. */
@Composable
fun DevicesRoute(settings: AppSettings, onBack: () -> Unit) {
    val g = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    // A new pairing list recomposes this route. That is how a rename or unpair done below shows up
    // in the rows.
    val pairings by g.pairings.pairings.collectAsStateWithLifecycle()
    var message by remember { mutableStateOf<String?>(null) }
    var unpairTarget by remember { mutableStateOf<CounterDevice?>(null) }
    var renameTarget by remember { mutableStateOf<CounterDevice?>(null) }
    val snackbarHostState = LocalSnackbar.current
    // The pair action comes from rememberPairCounter, so this route supplies none of its own
    // pairing logic.
    val onPair = rememberPairCounter(settings)

    // Pairings with any side other than OWNER are dropped, so they never appear as rows or as
    // rename or unpair targets.
    val devices = pairings.filter { it.side == PairingSide.OWNER }.map {
        CounterDevice(
            id = it.id,
            name = it.peerName,
            tone = when {
                // The error check comes first, so a pairing with lastError set and lastSentAt =
                // 5000 shows Tone.Error and the retrying text, not the sent time.
                it.lastError != null -> Tone.Error
                // A lastSentAt of 0L means nothing has been sent yet, so the row stays
                // Neutral.
                it.lastSentAt > 0L -> Tone.Ok
                else -> Tone.Neutral
            },
            detail = when {
                it.lastError != null -> "Can't reach EasyPOS. Retrying"
                it.lastSentAt > 0L -> "Sent ${timeText(it.lastSentAt)}"
                else -> "Waiting for first sync"
            },
        )
    }

    // This runs in the composition's coroutine scope, which is cancelled when the route leaves
    // composition. The snackbar appears only after sendDisplayEverything returns.
    val onResend: (String) -> Unit = { id ->
        scope.launch {
            g.link.sendDisplayEverything(id)
            snackbarHostState.showSnackbar("Display sent again")
        }
    }
    // If the id is no longer in the current list, the target becomes null and no dialog opens.
    val onUnpair: (String) -> Unit = { id -> unpairTarget = devices.firstOrNull { it.id == id } }
    val onRename: (String) -> Unit = { id -> renameTarget = devices.firstOrNull { it.id == id } }

    DevicesContent(
        devices = devices,
        message = message,
        onBack = onBack,
        onPair = onPair,
        onResend = onResend,
        onUnpair = onUnpair,
        onRename = onRename,
    )

    // The dialog is shown for as long as renameTarget is non-null, and dismissing it clears the
    // target.
    renameTarget?.let { target ->
        TextInputDialog(
            title = "Rename counter",
            label = "Name",
            initialValue = target.name,
            confirmText = "Save",
            onConfirm = { newName ->
                scope.launch(Dispatchers.IO) {
                    // Only peerName changes; the store's updated list flows back through the
                    // pairings flow into the row text.
                    g.pairings.modify(target.id) { it.copy(peerName = newName) }
                }
            },
            onDismiss = { renameTarget = null },
        )
    }

    // The title and snackbar use the name captured in the target when the dialog opened.
    unpairTarget?.let { target ->
        ConfirmDialog(
            title = "Unpair ${target.name}?",
            body = "It stops getting payments, the QR and the logo straight away. You can pair it again later.",
            confirmText = "Unpair",
            onConfirm = {
                scope.launch {
                    // The unpair must finish before hasCounters is checked, so that removing the
                    // last counter is seen and the role drops to STANDALONE.
                    g.link.unpairCounter(target.id)
                    if (!g.link.hasCounters()) g.settings.update { it.copy(role = Role.STANDALONE) }
                    snackbarHostState.showSnackbar("${target.name} unpaired")
                }
            },
            onDismiss = { unpairTarget = null },
        )
    }
}
