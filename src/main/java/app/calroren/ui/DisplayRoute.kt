/*
 * Edits what the paired counters display. DisplayRoute builds up to two QR slots from the settings
 * and sends a picked image through readQr into the slot that qrIndex names. Saves, swaps, removals
 * and logo changes go through helpers that also take the snackbar, the counters flag and the
 * error-message state. The welcome text, greeting and name switch are kept as local drafts and
 * compared with the saved values, so Save messages is enabled only while they differ. Saving
 * writes the settings first, then sends a display config built from the settings as they stand
 * after the update. QrSlotCard edits one slot, and qrSlots and qrSlot rebuild the slots from the
 * stored payloads.
 */
package app.calroren.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.calroren.core.PayMvQrParser
import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.link.PairingSide

import kotlinx.coroutines.launch

/**
 * What the counters show: one or two payment QRs read from picked images, with their account
 * names, numbers and banks; the logo; the welcome and after-payment texts and the payer-name
 * switch. Every change is saved here and sent to the paired counters.
 */
@Composable
fun DisplayRoute(settings: AppSettings, onBack: () -> Unit) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Collected so the counters flag follows pairings made or removed while the screen is open.
    val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
    // Only owner-side pairings are this phone's counters.
    val counters = pairings.any { it.side == PairingSide.OWNER }
    // The screen's error line; empty when there is nothing to say.
    val message = remember { mutableStateOf("") }

    // Keyed on the whole settings object, so any saved change rebuilds the slots and parses the
    // payloads again.
    val qrs = remember(settings) { qrSlots(settings) }
    // The slot the next picked QR image goes to.
    var qrIndex by remember { mutableIntStateOf(0) }
    // The slot waiting for removal; while it is not null, the confirm dialog shows.
    var removeIndex by remember { mutableStateOf<Int?>(null) }
    val imageOnly = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    // The callback reads qrIndex when the result arrives, so each button sets qrIndex before it
    // launches the picker. A null uri, from a cancelled pick, does nothing.
    val pickQr = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // The old error is cleared before the new attempt, so only the outcome of this pick is
            // shown.
            message.value = ""
            readQr(qrIndex, context, uri, qrs, scope, message, graph, snackbar, counters)
        }
    }
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            message.value = ""
            saveLogo(context, uri, graph, snackbar, counters, message)
        }
    }
    // Keyed on the logo stamp so the preview follows a saved or removed logo.
    val logo = remember(settings.ownerLogoUpdatedAt) {
        // This is null when no logo is stored or when the bytes do not decode, and the card then
        // shows "No logo yet".
        graph.logos.ownerLogo()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
    }

    // Remembered without a key, so the drafts keep what was typed across recompositions and do not
    // follow later changes to the settings.
    val welcome = remember { mutableStateOf(settings.welcomeText) }
    val greeting = remember { mutableStateOf(settings.greetingText) }
    val showNames = remember { mutableStateOf(settings.displayShowNames) }
    // Save messages is enabled only while the drafts differ from these saved values.
    val saved = DisplayEdits(settings.welcomeText, settings.greetingText, settings.displayShowNames)
    val edits = DisplayEdits(welcome.value, greeting.value, showNames.value)

    Page {
        TopBar("Counter display", onBack)
        if (message.value.isNotEmpty()) Banner(message.value, Tone.Error)

        // The title is plural only when two slots parsed.
        SectionTitle(if (qrs.size > 1) "Payment QRs" else "Payment QR")
        if (qrs.isEmpty()) {
            SectionCard(contentPadding = PaddingValues(20.dp)) {
                Text("No QR yet", style = MaterialTheme.typography.titleSmall)
                Hint("Pick a screenshot or photo of your PayMV QR. Customers scan it on the counter.")
                // With no slots, the first picked image always goes to slot 0.
                AppButton(
                    "Pick QR image",
                    onClick = { qrIndex = 0; pickQr.launch(imageOnly) },
                    icon = Icons.Filled.QrCode2,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
        // Each card's callbacks capture its own index, so saving, replacing or removing acts on
        // that slot.
        qrs.forEachIndexed { index, slot ->
            QrSlotCard(
                index = index,
                slot = slot,
                numbered = qrs.size > 1,
                onSave = { name, number, bank ->
                    scope.launch { saveOwnerAndNotify(graph, index, name, number, bank, snackbar, counters, message) }
                },
                onReplace = { qrIndex = index; pickQr.launch(imageOnly) },
                onRemove = { removeIndex = index },
            )
        }
        // Offered only when exactly one slot exists; the picked image goes to slot 1.
        if (qrs.size == 1) {
            SecondaryButton("Add a second QR", onClick = { qrIndex = 1; pickQr.launch(imageOnly) }, icon = Icons.Filled.Add)
        }
        // Swapping is offered only when both slots exist.
        if (qrs.size == 2) {
            SecondaryButton(
                "Swap order",
                onClick = { scope.launch { changeOrderAndNotify(graph, snackbar, counters, message) } },
                icon = Icons.Filled.SwapVert,
            )
        }

        SectionTitle("Logo")
        SectionCard(contentPadding = PaddingValues(20.dp)) {
            if (logo != null) {
                Image(logo, contentDescription = "Shop logo", modifier = Modifier.size(96.dp))
            } else {
                Hint("No logo yet.")
            }
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppButton(
                    if (logo == null) "Pick logo" else "Change logo",
                    onClick = { pickLogo.launch(imageOnly) },
                    icon = Icons.Filled.Image,
                )
                // Remove is shown only while a preview decoded, since the logo value is null
                // otherwise.
                if (logo != null) {
                    AppButton(
                        "Remove",
                        onClick = { scope.launch { removeLogoAndNotify(graph, snackbar) } },
                        style = ButtonStyle.Quiet,
                    )
                }
            }
        }

        SectionTitle("Messages")
        SectionCard(contentPadding = PaddingValues(16.dp)) {
            DisplayMessagesContent(welcome, greeting, showNames)
        }
        PrimaryButton(
            "Save messages",
            enabled = edits != saved,
            onClick = {
                scope.launch {
                    // The update comes first, so the config built from current() already holds the
                    // new texts and switch.
                    graph.settings.update {
                        it.copy(welcomeText = edits.welcome, greetingText = edits.greeting, displayShowNames = edits.showNames)
                    }
                    graph.link.sendDisplayConfig(graph.link.displayConfigOf(graph.settings.current()))
                    // The snackbar follows the send, so it shows only after the config has been
                    // handed to the link.
                    showSavedSnackbar(snackbar, counters)
                }
            },
        )
    }

    // The body depends on which slot is removed: removing the first while a second exists says the
    // second takes its place.
    removeIndex?.let { index ->
        ConfirmDialog(
            title = "Remove this QR?",
            body = if (index == 0 && qrs.size > 1) {
                "The second QR takes its place on the counters."
            } else {
                "Customers can no longer scan it on the counters."
            },
            confirmText = "Remove",
            onConfirm = { scope.launch { removeQrAndNotify(graph, index, snackbar, counters, message) } },
            onDismiss = { removeIndex = null },
        )
    }
}

/** One saved QR with its editable account name, number and bank. */
@Composable
private fun QrSlotCard(
    index: Int,
    slot: QrSlot,
    numbered: Boolean,
    onSave: (name: String, number: String, bank: String) -> Unit,
    onReplace: () -> Unit,
    onRemove: () -> Unit,
) {
    // Keyed on the slot, so the fields show the saved values again after any change.
    var name by remember(slot) { mutableStateOf(slot.name) }
    // Like name, these reset to the saved values whenever the card receives a new slot.
    var number by remember(slot) { mutableStateOf(slot.number) }
    var bank by remember(slot) { mutableStateOf(slot.shownBank) }
    SectionCard(contentPadding = PaddingValues(16.dp)) {
        if (numbered) Text("Account ${index + 1}", style = MaterialTheme.typography.titleSmall)
        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            // The QR is drawn from its stored payload, not from the edited fields, so edits change
            // only the text shown beside it.
            QrImage(slot.qr.payload, 180.dp)
        }
        Field(name, { name = it }, "Account name")
        Field(number, { number = it }, "Account number", Modifier.padding(top = 8.dp), keyboard = KeyboardType.Number)
        Field(bank, { bank = it }, "Bank", Modifier.padding(top = 8.dp))
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save compares the raw field text, but the values are trimmed before saving. Adding a
            // trailing space to an unchanged name enables Save, and saving then stores the same
            // name.
            AppButton(
                "Save",
                onClick = { onSave(name.trim(), number.trim(), bank.trim()) },
                enabled = name != slot.name || number != slot.number || bank != slot.shownBank,
            )
            // Replace and Remove only report the tap; the screen picks the image or asks for
            // confirmation.
            AppButton("Replace", onClick = onReplace, style = ButtonStyle.Secondary)
            AppButton("Remove", onClick = onRemove, style = ButtonStyle.Quiet)
        }
    }
}

/** The saved QRs, first account first; a blank payload, or one that no longer parses, is left out. */
private fun qrSlots(s: AppSettings): List<QrSlot> = listOfNotNull(
    qrSlot(s.ownerQrPayload, s.ownerAccountName, s.ownerAccountNumber, s.ownerBankLabel),
    qrSlot(s.ownerQr2Payload, s.ownerAccountName2, s.ownerAccountNumber2, s.ownerBankLabel2),
)

/** A blank name or number falls back to the QR's own, as on the counter. */
private fun qrSlot(payload: String, name: String, number: String, bank: String): QrSlot? {
    // A blank payload gives null before parsing; a payload that throws while parsing is caught by
    // runCatching and also gives null, so that slot is left out.
    val qr = payload.takeIf { it.isNotBlank() }
        ?.let { runCatching { PayMvQrParser.parse(it) }.getOrNull() }
        ?: return null
    // A blank name takes the QR's account name, and a blank number takes the QR's number, or empty
    // when the QR has none. The bank label is passed on as stored, even when blank.
    return QrSlot(qr, name.ifBlank { qr.accountName }, number.ifBlank { qr.accountNumber.orEmpty() }, bank)
}
