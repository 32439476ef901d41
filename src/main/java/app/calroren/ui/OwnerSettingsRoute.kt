package app.calroren.ui

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.link.PairingSide
import app.calroren.service.PhoneBrand

/**
 * Owner wiring for the settings page: the rows of [OwnerSettingsContentPage], the device-name
 * dialog and the "Run setup again" confirmation.
 */
@Composable
fun OwnerSettingsRoute(settings: AppSettings, onBack: () -> Unit, onNavigate: (OwnerDest) -> Unit) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
    val renaming = remember { mutableStateOf(false) }
    val confirmSetup = remember { mutableStateOf(false) }
    val brandName = remember { PhoneBrand.guide().name }

    Page {
        OwnerSettingsContentPage(
            onBack = onBack,
            onOpen = onNavigate,
            version = "0.1.0",
            s = settings,
            // Owner-side pairings are the counters paired with this phone.
            hasCounters = pairings.any { it.side == PairingSide.OWNER },
            onUpdate = { transform -> scope.launch { graph.settings.update(transform) } },
            renaming = renaming,
            // Locking leaves the protected settings for the open home screen.
            onLockNow = { graph.lock.lock(); onBack() },
            brandName = brandName,
            confirmSetup = confirmSetup,
        )
    }

    if (renaming.value) {
        TextInputDialog(
            "Device name",
            "Name shown on your counters",
            displayName(settings),
            "Save",
            { name -> scope.launch { graph.renameCounter(name) } },
            { renaming.value = false },
        )
    }
    if (confirmSetup.value) {
        ConfirmDialog(
            "Run setup again?",
            "The setup steps start again. Your settings, payments and paired counters stay.",
            "Run setup",
            { scope.launch { resetSettings(graph) } },
            { confirmSetup.value = false },
            destructive = false,
        )
    }
}

/** What the announce page is set to, in one line: the banks read and the no-payment warning. */
internal fun announceSummary(s: AppSettings): String =
    s.enabledBanks.sorted().joinToString { it.uppercase() } +
        if (s.heartbeatEnabled) " \u00b7 warns after ${s.silenceHours} h without payments" else ""

/** The name this phone goes by on its counters: the device name, else the shop, else the model. */
internal fun displayName(s: AppSettings): String = s.deviceName.ifBlank { s.shopName }.ifBlank { Build.MODEL }
