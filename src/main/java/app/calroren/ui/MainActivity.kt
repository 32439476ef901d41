package app.calroren.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.calroren.Edition
import app.calroren.data.AppSettings
import app.calroren.data.Role
import app.calroren.graph
import app.calroren.link.PairingSide
import app.calroren.service.KeepAliveService

/**
 * The one screen of the app. Shows the setup wizard until setup is done, then the counter display
 * (counter role or edition) or the owner's sections, all over the snackbar host behind
 * [LocalSnackbar].
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = this.graph
        setContent {
            AppTheme {
                val snackbar = remember { SnackbarHostState() }
                // Null until the stored settings are read, so nothing flashes the wizard meanwhile.
                val settings by graph.settings.settings.collectAsStateWithLifecycle(initialValue = null)
                val trustedUnlock by graph.lock.unlocked.collectAsStateWithLifecycle()
                val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
                // A counter pairing made here (setup's Pair step, Staff menu → Connection) gives the
                // keep-alive service its job.
                LaunchedEffect(pairings.any { it.side == PairingSide.COUNTER }) {
                    if (KeepAliveService.shouldRun(this@MainActivity)) KeepAliveService.start(this@MainActivity)
                }
                CompositionLocalProvider(LocalSnackbar provides snackbar) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        Box(Modifier.fillMaxSize()) {
                            val s = settings
                            when {
                                s == null -> Unit
                                !s.setupDone -> SetupWizard(s)
                                Edition.isCounter || s.role == Role.COUNTER -> CounterRoot(s, trustedUnlock)
                                else -> OwnerRoot(s, trustedUnlock)
                            }
                            SnackbarHost(
                                snackbar,
                                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().imePadding(),
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A minute or more away locks the app again.
        graph.lock.onForeground()
        if (KeepAliveService.shouldRun(this)) KeepAliveService.start(this)
    }

    override fun onStop() {
        graph.lock.onBackground()
        super.onStop()
    }
}

/**
 * Owner mode. Navigation between sections is local state; HOME and PAYMENTS are always open,
 * every other section needs a trusted unlock and shows the PIN prompt otherwise.
 */
@Composable
fun OwnerRoot(settings: AppSettings, trustedUnlock: Boolean) {
    // The section survives configuration changes because rememberSaveable keeps the enum value. A
    // fresh start opens at HOME.
    var dest by rememberSaveable { mutableStateOf(OwnerDest.HOME) }
    // "Back" inside the area steps up the section tree; at Home system back is left to the caller.
    BackHandler(enabled = dest != OwnerDest.HOME) { dest = ownerBackDestination(dest) }

    // Only HOME and PAYMENTS are reachable without a trusted unlock.
    val openSection = dest == OwnerDest.HOME || dest == OwnerDest.PAYMENTS
    // The return skips the section switch entirely. Closing the prompt sends the user to HOME,
    // which is always open.
    if (!openSection && !trustedUnlock) {
        // A protected section: prompt for the PIN rather than render it.
        PinPrompt(
            headline = "This section is protected by the PIN.",
            onClose = { dest = OwnerDest.HOME },
        )
        return
    }

    when (dest) {
        OwnerDest.HOME -> OwnerHomeRoute(settings, onOpen = { dest = it })
        // PAYMENTS is open, so the flag here may be false and is passed through as it is.
        OwnerDest.PAYMENTS -> PaymentsRoute(settings, trustedUnlock, onBack = { dest = OwnerDest.HOME })
        OwnerDest.DISPLAY -> DisplayRoute(settings, onBack = { dest = OwnerDest.HOME })
        // Back goes to SETTINGS, matching ownerBackDestination, so both back paths land in the
        // same place.
        OwnerDest.VOICE -> VoiceRoute(settings, onBack = { dest = OwnerDest.SETTINGS }, title = "Voice and quiet hours", showPayerName = true)
        OwnerDest.DEVICES -> DevicesRoute(settings, onBack = { dest = OwnerDest.HOME })
        OwnerDest.ANNOUNCE -> AnnounceRoute(settings, onBack = { dest = OwnerDest.SETTINGS })
        OwnerDest.CHECK_INS -> CheckInsRoute(settings, onBack = { dest = OwnerDest.SETTINGS })
        OwnerDest.KEEP_RUNNING -> KeepRunningRoute(settings, onBack = { dest = OwnerDest.SETTINGS })
        OwnerDest.SUPPORT -> SupportRoute(settings, onBack = { dest = OwnerDest.SETTINGS })
        OwnerDest.SETTINGS -> OwnerSettingsRoute(settings, onBack = { dest = OwnerDest.HOME }, onNavigate = { dest = it })
        // Owner mode passes true, so the owner-only parts (rules) are offered.
        OwnerDest.ADVANCED -> AdvancedRoute(
            settings = settings,
            isOwner = true,
            onBack = { dest = OwnerDest.SETTINGS },
            onRules = { dest = OwnerDest.RULES },
            onDiagnostics = { dest = OwnerDest.DIAGNOSTICS },
        )
        OwnerDest.RULES -> RulesRoute(settings, onBack = { dest = OwnerDest.ADVANCED })
        OwnerDest.DIAGNOSTICS -> DiagnosticsScreen(settings, onBack = { dest = OwnerDest.ADVANCED })
        OwnerDest.CHANGE_PIN -> ChangePinPage(onBack = { dest = OwnerDest.SETTINGS })
    }
}

/** Every section knows its parent, so an arbitrary Owner screen can always step up. */
private fun ownerBackDestination(current: OwnerDest): OwnerDest = when (current) {
    // This mapping must mirror the onBack lambdas in OwnerRoot. Any section added later falls to
    // HOME through else.
    OwnerDest.DIAGNOSTICS, OwnerDest.RULES -> OwnerDest.ADVANCED
    OwnerDest.ADVANCED, OwnerDest.VOICE, OwnerDest.KEEP_RUNNING,
    OwnerDest.SUPPORT, OwnerDest.CHANGE_PIN, OwnerDest.ANNOUNCE, OwnerDest.CHECK_INS,
    -> OwnerDest.SETTINGS
    else -> OwnerDest.HOME   // SETTINGS, PAYMENTS, DISPLAY, DEVICES step up to the Owner home
}

/** Counter mode. The display is open; the staff screens behind it need a trusted unlock. */
@Composable
fun CounterRoot(settings: AppSettings, trustedUnlock: Boolean) {
    var dest by rememberSaveable { mutableStateOf(CounterDest.DISPLAY) }
    // When the unlock is lost, any staff screen falls back to the display.
    var wasUnlocked by remember { mutableStateOf(trustedUnlock) }
    // This effect also runs on first composition, but then wasUnlocked equals trustedUnlock. So
    // only a true-to-false change resets the screen.
    LaunchedEffect(trustedUnlock) {
        if (wasUnlocked && !trustedUnlock) dest = CounterDest.DISPLAY
        wasUnlocked = trustedUnlock
    }
    // System back steps through the staff screens rather than leaving the display.
    BackHandler(enabled = dest != CounterDest.DISPLAY) {
        // DIAGNOSTICS returns to ADVANCED and every other staff screen returns to MENU, matching
        // their onBack lambdas.
        dest = when (dest) {
            CounterDest.MENU -> CounterDest.DISPLAY
            CounterDest.DIAGNOSTICS -> CounterDest.ADVANCED
            else -> CounterDest.MENU
        }
    }
    val toMenu: () -> Unit = { dest = CounterDest.MENU }
    when (dest) {
        // The counter display needs no PIN.
        CounterDest.DISPLAY -> CounterDisplayRoute(settings, onOpenAdmin = { dest = CounterDest.MENU })
        else -> {
            // The destination is kept behind the prompt, so an unlock reveals the requested
            // screen.
            if (!trustedUnlock) {
                // Any staff screen demands the PIN first.
                PinPrompt(
                    headline = "The staff menu is protected by the PIN.",
                    onClose = { dest = CounterDest.DISPLAY },
                )
            } else when (dest) {
                CounterDest.MENU -> StaffMenuRoute(settings, onOpen = { dest = it })
                CounterDest.PAYMENTS -> PaymentsRoute(settings, trustedUnlock, onBack = toMenu, titleOverride = "Today's payments")
                CounterDest.CONNECTION -> ConnectionRoute(settings, onBack = toMenu)
                CounterDest.VOICE -> VoiceRoute(settings, onBack = toMenu)
                CounterDest.SUPPORT -> SupportRoute(settings, onBack = toMenu)
                CounterDest.CHANGE_PIN -> ChangePinPage(onBack = toMenu)
                // Counter mode passes false and no rules entry, so RULES has no route from here.
                CounterDest.ADVANCED -> AdvancedRoute(
                    settings = settings,
                    isOwner = false,
                    onBack = toMenu,
                    onRules = null,
                    onDiagnostics = { dest = CounterDest.DIAGNOSTICS },
                )
                CounterDest.DIAGNOSTICS -> DiagnosticsScreen(settings, onBack = { dest = CounterDest.ADVANCED })
                // This branch keeps the inner when exhaustive over CounterDest.
                CounterDest.DISPLAY -> Unit // Unreachable: handled by the outer branch.
            }
        }
    }
}
