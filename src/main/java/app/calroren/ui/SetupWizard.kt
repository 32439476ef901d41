/*
 * Runs the first-run setup as a list of steps, one shown at a time. The list is built per edition,
 * and a saved index into it is clamped before use. Next and back, from the buttons, system back
 * and some step callbacks, only move that index through setupWizardNext and setupWizardBack. Each
 * step reads live state (health, rules, pairings, settings) and writes settings in coroutines on
 * the composition's scope. The PIN step sets the PIN before setupDone, which ends the wizard.
 */
package app.calroren.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.calroren.Edition
import app.calroren.core.PinHasher
import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.link.PairingSide
import kotlinx.coroutines.launch

/** Moves the wizard from [stepIndex] to the next of [steps]; the last step stays where it is. */
internal fun setupWizardNext(stepIndex: Int, steps: List<Step>, indexState: MutableIntState) {
    // Clamped at the end: with the six counter steps, lastIndex is 5, so index 2 moves to 3 but
    // index 5 stays at 5.
    indexState.intValue = (stepIndex + 1).coerceAtMost(steps.lastIndex)
}

/** Moves the wizard from [stepIndex] one step back; the first step stays where it is. */
internal fun setupWizardBack(stepIndex: Int, indexState: MutableIntState) {
    // Clamped at the start: index 3 moves to 2, and index 0 stays at 0.
    indexState.intValue = (stepIndex - 1).coerceAtLeast(0)
}

/**
 * This edition's steps. The counter reads no bank notifications and joins no relay itself: it
 * gets both through the owner phone it pairs with. SHOP needs a site to join through.
 */
internal fun setupWizardSteps(): List<Step> =
    if (Edition.isCounter) {
        // Six steps for the counter, with no BANKS and no SHOP step.
        listOf(Step.WELCOME, Step.ACCESS, Step.BATTERY, Step.PAIR, Step.VOICE, Step.PIN)
    } else {
        // listOfNotNull drops SHOP when takeIf gives null, so the owner edition has seven steps
        // without a site URL and eight with one.
        listOfNotNull(
            Step.WELCOME, Step.ACCESS, Step.BATTERY, Step.BANKS,
            Step.SHOP.takeIf { Edition.siteUrl.isNotEmpty() },
            Step.PAIR, Step.VOICE, Step.PIN,
        )
    }

/**
 * First run (and "Run setup again"): walks this edition's [Step]s and ends with the first PIN and
 * setupDone = true, after which the caller shows the owner home or the counter display.
 */
@Composable
fun SetupWizard(settings: AppSettings) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    // Built once and kept across recompositions, so the indices held by the actions stay tied to
    // the same list.
    val steps = remember { setupWizardSteps() }
    // Saved, so a rotation or a trip to the system settings comes back to the same step.
    val indexState = rememberSaveable { mutableIntStateOf(0) }
    // Clamped so steps[i] never goes out of range, whatever the saved state holds; a saved 9 with
    // seven steps shows index 6.
    val i = indexState.intValue.coerceIn(0, steps.lastIndex)
    val health = rememberHealth()
    // The answer needs no handling: rememberHealth checks again when the dialog closes.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Shown as a 1-based number: index 0 of eight steps reads "Step 1 of 8".
    val progress = "Step ${i + 1} of ${steps.size}"

    // System back steps back through the wizard; on the first step it is left to the system.
    BackHandler(enabled = i > 0) { setupWizardBack(i, indexState) }

    when (steps[i]) {
        Step.WELCOME -> Page(
            bottomBar = { PrimaryButton("Get started", SetupWizardNextAction(i, steps, indexState)) },
        ) {
            Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AppMark(if (Edition.isCounter) Icons.Filled.Storefront else Icons.AutoMirrored.Filled.VolumeUp)
            }
            if (Edition.isCounter) {
                Heading(
                    "EasyPOS Display",
                    "Shows and reads out the payments your owner phone receives, with your QR code for customers.",
                )
            } else {
                Heading(
                    "EasyPOS Voice",
                    "Reads out every bank payment as it arrives, and sends it to the screens at your counters.",
                )
            }
            Hint("A few steps and you're ready. You can change everything later.", Modifier.padding(horizontal = 4.dp))
        }

        Step.ACCESS -> WizardPage(
            progress,
            SetupWizardBackAction(i, indexState),
            SetupWizardNextAction(i, steps, indexState),
        ) {
            if (Edition.isCounter) {
                Heading("Notifications", "Allow notifications, so the app can warn you when payments stop coming in.")
            } else {
                Heading(
                    "Notifications",
                    "Payments are heard from your bank apps' notifications. Allow the app to read them.",
                )
            }
            SectionCard {
                if (!Edition.isCounter) {
                    StatusLine(
                        health.notificationAccess,
                        "Notification access",
                        "Reads payment notifications from your bank apps",
                    ) {
                        if (health.notificationAccess) DoneTick()
                        else AppButton("Open", { SystemScreens.notificationAccess(context) }, style = ButtonStyle.Secondary)
                    }
                    RowDivider()
                }
                StatusLine(
                    health.canPostNotifications,
                    "Alerts",
                    "Warns you when payments might be missed",
                    { NotificationPermissionContent(health, permission)() },
                )
            }
        }

        Step.BATTERY -> {
            // Kept in a local, so the button lambda below can start the keep-alive and move on in
            // one tap.
            val next = SetupWizardNextAction(i, steps, indexState)
            WizardPage(
                progress,
                SetupWizardBackAction(i, indexState),
                {
                    // The keep-alive is launched and not awaited: next() runs at once, so the page
                    // moves on even if enabling takes a while or fails.
                    scope.launch { setupWizardEnableKeepAlive(graph, context) }
                    next()
                },
            ) {
                Heading(
                    "Keep running",
                    "Phones stop apps in the background to save battery. Let this app run, so no payment is missed.",
                )
                SectionCard {
                    StatusLine(
                        health.batteryUnrestricted,
                        "Battery unrestricted",
                        "No battery limits for this app",
                        { BatteryUnrestrictedContent(health, context)() },
                    )
                }
                KeepRunningCard(
                    confirmed = settings.keepRunningConfirmed,
                    compact = true,
                    onConfirm = { v -> scope.launch { setupWizardUpdate(graph) { it.copy(keepRunningConfirmed = v) } } },
                )
            }
        }

        Step.BANKS -> {
            // Collected only while this branch is composed, that is, only on the BANKS step.
            val rules by graph.rules.state.collectAsStateWithLifecycle()
            // Each bank in the current rules becomes one switch row; its smsFor is passed on
            // unchanged as replaces.
            val banks = rules.rules.banks.map { BankOption(it.id, it.name, replaces = it.smsFor) }
            WizardPage(
                progress,
                SetupWizardBackAction(i, indexState),
                SetupWizardNextAction(i, steps, indexState),
            ) {
                Heading("Your banks", "Payments are read out from the banks switched on here.")
                SectionCard {
                    // BankSwitchRows returns a composable that is run at once in this card's
                    // ColumnScope; each switch change is saved in its own coroutine.
                    BankSwitchRows(
                        banks,
                        settings,
                        { transform -> scope.launch { setupWizardUpdate(graph, transform) } },
                    )(this)
                }
            }
        }

        Step.SHOP -> WizardPage(
            progress,
            SetupWizardBackAction(i, indexState),
            SetupWizardNextAction(i, steps, indexState),
            nextText = if (settings.relayToken.isNotBlank()) "Next" else "Skip for now",
        ) {
            Heading("Your shop", "Connect this shop to EasyPOS, so the screens at your counters get its payments.")
            // A successful join moves on by itself, the same as pressing Next.
            JoinRelayCard(settings, onJoined = SetupWizardNextAction(i, steps, indexState))
        }

        Step.PAIR -> {
            val next = SetupWizardNextAction(i, steps, indexState)
            val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
            if (Edition.isCounter) {
                // Here pairings with side COUNTER are listed as owners; the owner branch below
                // filters on OWNER instead.
                val owners = pairings.filter { it.side == PairingSide.COUNTER }
                val paired = owners.isNotEmpty()
                WizardPage(
                    progress,
                    SetupWizardBackAction(i, indexState),
                    next,
                    nextText = if (paired) "Next" else "Skip for now",
                ) {
                    Heading("Pair with the owner phone", "The owner phone sends this screen its payments, QR code and logo.")
                    // Once paired (as when setup runs again), no new pairing session is started.
                    if (paired) {
                        Banner(owners.joinToString { it.peerName }, Tone.Ok, title = "Paired")
                    } else {
                        // Finishing the pairing on this panel moves the wizard on, the same as
                        // Next.
                        SectionCard(contentPadding = PaddingValues(16.dp)) { CounterPairingPanel(settings, onDone = next) }
                    }
                }
            } else {
                val counters = pairings.filter { it.side == PairingSide.OWNER }
                // Pressing Pair does not move the wizard on; after pairing, the Paired banner
                // shows and the user goes on with Next.
                val onPair = rememberPairCounter(settings)
                WizardPage(
                    progress,
                    SetupWizardBackAction(i, indexState),
                    next,
                    nextText = if (counters.isNotEmpty()) "Next" else "Skip for now",
                ) {
                    Heading(
                        "Counter screens",
                        "Pair a phone or tablet at the counter that runs EasyPOS Display. You can also do this later under Devices.",
                    )
                    if (counters.isNotEmpty()) {
                        Banner(counters.joinToString { it.peerName }, Tone.Ok, title = "Paired")
                    }
                    PrimaryButton("Pair a counter", onPair)
                }
            }
        }

        Step.VOICE -> WizardPage(
            progress,
            SetupWizardBackAction(i, indexState),
            SetupWizardNextAction(i, steps, indexState),
        ) {
            Heading(
                "Test the voice",
                "Payments are read out on the alarm volume, even when media volume is low. Play a test to check you can hear it.",
            )
            TestAnnouncementButton(settings)
            Hint(
                if (Edition.isCounter) "Language and volume are in the staff menu."
                else "Language, volume and quiet hours are in Settings.",
                Modifier.padding(horizontal = 4.dp),
            )
        }

        Step.PIN -> {
            // Held with remember, not rememberSaveable, so unlike the step index these fields
            // start empty again when the activity is recreated.
            var pin by remember { mutableStateOf("") }
            var repeat by remember { mutableStateOf("") }
            var error by remember { mutableStateOf<String?>(null) }
            var busy by remember { mutableStateOf(false) }
            // Checks in order: a tap while saving does nothing, then the PIN must pass isValidPin,
            // then both fields must match; "1234" with "1243" gives "The PINs don't match."
            val finish: () -> Unit = {
                when {
                    busy -> Unit
                    !PinHasher.isValidPin(pin) -> error = "Use 4 to 12 digits."
                    pin != repeat -> error = "The PINs don't match."
                    else -> {
                        // busy is not cleared here, so Finish stays disabled while the PIN and
                        // setupDone are saved.
                        busy = true
                        scope.launch {
                            // The PIN first: setupDone ends the wizard, unlocked by the new PIN.
                            graph.lock.setPin(pin)
                            setupWizardUpdate(graph) { it.copy(setupDone = true) }
                        }
                    }
                }
            }
            WizardPage(
                progress,
                SetupWizardBackAction(i, indexState),
                finish,
                nextText = "Finish",
                nextEnabled = pin.isNotEmpty() && repeat.isNotEmpty() && !busy,
            ) {
                Heading("Choose a PIN", "4 to 12 digits. It guards the settings; payments are still read out while the app is locked.")
                // Any edit clears the last error, so a stale message never stays under changed
                // input.
                PinField(pin, { pin = it; error = null }, "PIN")
                // The keyboard's done action on the second field runs the same checks as the
                // Finish button.
                PinField(repeat, { repeat = it; error = null }, "PIN again", onDone = finish)
                error?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/** One wizard step: a top bar with [progress] and [onBack], the step's content, and its next button. */
@Composable
private fun WizardPage(
    progress: String,
    onBack: () -> Unit,
    onNext: () -> Unit,
    nextText: String = "Next",
    nextEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The next button sits in the bottom bar. On the first step the top bar's back still calls
    // setupWizardBack, which keeps the index at 0.
    Page(bottomBar = { PrimaryButton(nextText, onNext, enabled = nextEnabled) }) {
        TopBar("Setup", onBack = onBack, subtitle = progress)
        content()
    }
}
