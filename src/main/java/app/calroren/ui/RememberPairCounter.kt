package app.calroren.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.calroren.Edition
import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.link.OwnerPairing
import app.calroren.link.PairingState

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Pairing a counter from the owner phone. The returned action opens the camera to scan the QR the
 * counter shows (first connecting the shop when it has no EasyPOS connection yet); the scanned
 * code starts an [OwnerPairing], whose progress shows full screen until it is done, failed and
 * closed, or cancelled. Once paired, the counter gets this shop's status and display set.
 */
@Composable
fun rememberPairCounter(settings: AppSettings): () -> Unit {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val session = remember { mutableStateOf<OwnerPairing?>(null) }
    // Set by "Try again": scan once more.
    val scanAgain = remember { mutableStateOf(false) }
    val joinFirst = remember { mutableStateOf(false) }

    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        // Null when the scan was cancelled.
        val scanned = result.contents ?: return@rememberLauncherForActivityResult
        scope.launch {
            // Read afresh: connecting first may have just written the relay token.
            val s = graph.settings.current()
            val pairing = OwnerPairing(
                scanned = scanned,
                name = s.deviceName.ifBlank { s.shopName }.ifBlank { Build.MODEL },
                relayToken = s.relayToken.ifBlank { null },
                relayServer = s.relayServer,
                store = graph.pairings,
                // The app's scope, so the paired counter still gets the display if this screen
                // is left at that moment.
                scope = graph.scope,
                onPaired = { id ->
                    coroutineScope {
                        launch { showPairedSnackbar(snackbar) }
                        pairCounterScan(graph, context.applicationContext, id)
                    }
                },
            )
            session.value = pairing
            pairing.start()
        }
    }
    val launchScan: () -> Unit = {
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Scan the QR code on the counter device")
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    }

    LaunchedEffect(scanAgain.value) {
        if (scanAgain.value) {
            scanAgain.value = false
            launchScan()
        }
    }

    if (joinFirst.value) {
        FullScreen(onClose = { joinFirst.value = false }) {
            Page { PairCounterJoinContent(settings, launchScan, joinFirst) }
        }
    }

    session.value?.let { pairing ->
        val state = pairing.state.collectAsState()
        val close = {
            pairing.cancel()
            session.value = null
        }
        // Done closes the page; the snackbar says so.
        LaunchedEffect(state.value) {
            if (state.value is PairingState.Done) session.value = null
        }
        // Leaving the screen mid-way tears the session down; a finished pairing is left alone.
        DisposableEffect(pairing) {
            onDispose { if (pairing.state.value !is PairingState.Done) pairing.cancel() }
        }
        FullScreen(onClose = close) {
            PairCounterContent(close, state, session, scanAgain, pairing)
        }
    }

    return {
        // Without an EasyPOS connection the counter can't be reached, so the shop connects first.
        if (settings.relayToken.isBlank() && Edition.siteUrl.isNotEmpty()) joinFirst.value = true else launchScan()
    }
}

/** A full-screen dialog page; back closes it. */
@Composable
private fun FullScreen(onClose: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) { content() }
    }
}
