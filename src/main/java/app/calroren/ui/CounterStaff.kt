package app.calroren.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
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
import app.calroren.Edition
import app.calroren.core.VoiceLanguage
import app.calroren.core.link.CheckIn
import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.link.Pairing
import app.calroren.link.PairingSide
import kotlinx.coroutines.launch

// A linked pairing still unheard this long after it was created counts as unfinished.
private const val NEVER_HEARD_AFTER = 180_000L

@Composable
fun StaffMenuContent(
    state: StaffMenuState,
    version: String = "0.1.0",
    onOpen: (CounterDest) -> Unit,
) {
    Page {
        TopBar("Staff menu", onBack = { onOpen(CounterDest.DISPLAY) })

        SectionCard(onClick = { onOpen(CounterDest.CONNECTION) }) {
            StaffMenuStatus(state)(this)
        }

        SectionCard {
            StaffMenuItems(state, onOpen)(this)
        }

        Hint(
            "The QR code, logo and messages are set in the owner app.",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        )

        // Seven quick taps on the version line open the advanced screen.
        VersionLine(onUnlock = { onOpen(CounterDest.ADVANCED) }, version = version)
    }
}

@Composable
fun ConnectionContent(
    link: OwnerLink,
    onBack: () -> Unit,
    onPair: () -> Unit,
    onUnpair: () -> Unit,
    pairingPanel: (@Composable () -> Unit)? = null,
    onCancelPairing: (() -> Unit)? = null,
) {
    // The bottom action: while the pairing panel is open it belongs to the
    // panel (Cancel, or nothing when there's no owner to cancel back to);
    // otherwise it belongs to the status (Pair again / Unpair).
    val action: (@Composable ColumnScope.() -> Unit)? = when {
        // Cancel is offered only when an owner is already paired. Without one the panel is forced
        // open, so there is nothing to cancel back to.
        pairingPanel != null && onCancelPairing != null && link.paired -> {
            { SecondaryButton("Cancel", onClick = onCancelPairing) }
        }
        // The panel is open with no paired owner, so there is no bottom action.
        pairingPanel != null -> null
        else -> {
            {
                SecondaryButton(
                    if (link.paired) "Pair again" else "Pair with the owner phone",
                    onClick = onPair,
                    icon = Icons.Filled.Refresh,
                )
                if (link.paired) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        AppButton("Unpair", onClick = onUnpair, style = ButtonStyle.Destructive)
                    }
                }
            }
        }
    }
    Page(bottomBar = action) {
        TopBar("Connection", onBack = onBack)
        SectionCard { CounterStaffConnectionStatus(link)(this) }

        // Owner facts are hidden while pairing, so the panel replaces them rather than stacking
        // below them.
        if (pairingPanel != null) {
            // The pairing panel sits right under the status.
            SectionTitle("Pair with the owner phone")
            SectionCard(contentPadding = PaddingValues(16.dp)) { pairingPanel() }
        } else if (link.facts.isNotEmpty()) {
            // Detail rows about the paired owner.
            SectionCard {
                CounterStaffConnectionFacts(link)(this)
            }
            if (!link.ok) {
                Hint(
                    "Check the owner phone has internet and the app is open. " +
                        "This counter keeps retrying by itself.",
                    Modifier.padding(horizontal = 4.dp),
                )
            }
        }

    }
}

/**
 * Voice and volume settings.
 *
 * [title] names the screen's top bar. [showPayerName] controls whether the
 * payer-name option is offered; it defaults to the counter edition.
 */
@Composable
fun VoiceContent(
    settings: AppSettings,
    dhivehiReady: Boolean,
    ttsProblem: String?,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    onBack: () -> Unit,
    onTest: () -> Unit,
    onTtsSettings: () -> Unit,
    title: String = "Voice and volume",
    showPayerName: Boolean = Edition.isCounter,
) {
    Page {
        TopBar(title, onBack = onBack)
        VoiceSection(settings, dhivehiReady, ttsProblem, onUpdate, onTest, onTtsSettings, showPayerName)
        Hint(
            "Plays on the alarm volume, so it's heard even when media volume is low.",
            Modifier.padding(horizontal = 4.dp),
        )
    }
}

// ---- The derived owner link ---------------------------------------------------

/**
 * Fold the counter's pairings into the owner link the counter shows. The owner
 * heard from most recently wins.
 */
fun ownerLinkOf(owners: List<Pairing>, connected: Set<String>, now: Long): OwnerLink {
    // The pairing with the latest sign of life wins, where a never-heard pairing counts from its
    // creation time. An empty list gives an unpaired link with no facts.
    val owner = owners.maxByOrNull { maxOf(it.lastHeartbeatAt, it.createdAt) } ?: return OwnerLink(
        paired = false,
        ok = false,
        title = "Not paired",
        detail = "Pair with the owner phone to receive payments",
    )
    val status = owner.ownerStatus
    // Fresh while the last sign of life is within the owner's declared silence window.
    val fresh = now - maxOf(owner.lastHeartbeatAt, owner.createdAt) <= CheckIn.silentAfterMs(status)
    // With no owner status yet, a 60,000 ms (one minute) check-in interval is assumed for the
    // displayed facts.
    val checkInEvery = status?.checkInEveryMs ?: CheckIn.DEFAULT_MS
    // An unknown status counts as notifications on, so only an explicit "off" from the owner can
    // block [ok].
    val bankNotifsOn = status?.notificationAccess ?: true
    // Connected means reachable, fresh and reading bank notifications. Failing any one of the
    // three is enough to show the link as not OK.
    val ok = owner.id in connected && fresh && bankNotifsOn
    // Linked, yet nothing ever received long after pairing: the owner side didn't finish pairing.
    val neverHeard = owner.lastHeartbeatAt == 0L && owner.id in connected &&
        now - owner.createdAt > NEVER_HEARD_AFTER
    // Order matters: an unreachable link is reported before a never-heard one. A fresh but silent
    // owner falls through to the generic title.
    val title = when {
        ok -> "Connected to owner phone"
        owner.id !in connected -> "Can't reach EasyPOS"
        neverHeard -> "Nothing received from the owner phone"
        else -> "Owner phone not connected"
    }
    // Same precedence as the title, so the detail line always explains the chosen title.
    val cause = when {
        owner.id !in connected ->
            "Check this device's internet connection. Retrying by itself."
        neverHeard ->
            "Pairing wasn't finished on the owner phone. Unpair here (Connection), " +
                "remove this device on the owner phone, and pair again."
        // A lastHeartbeatAt of 0 is the "never heard" marker here, so only a positive value has a
        // time to show.
        owner.lastHeartbeatAt > 0 -> "Last check-in ${timeText(owner.lastHeartbeatAt)}"
        else -> "Waiting for the first check-in"
    }
    val facts = listOf(
        "Owner phone" to owner.peerName,
        "Last check-in" to if (owner.lastHeartbeatAt > 0) timeText(owner.lastHeartbeatAt) else "Not yet",
        "Checks in" to CheckIn.describe(checkInEvery).replaceFirstChar { c -> c.uppercase() },
        "Warns after" to CheckIn.describeDuration(CheckIn.silentAfterMs(checkInEvery)),
        "Reads bank notifications" to if (bankNotifsOn) "Yes" else "No",
    )
    // Any pairing at all makes the link count as paired, even when it isn't OK.
    return OwnerLink(true, ok, title, cause, facts)
}

/**
 * Counter wiring for the staff menu: reads pairings, the link and today's
 * payments, then renders [StaffMenuContent].
 */
@Composable
fun StaffMenuRoute(settings: AppSettings, onOpen: (CounterDest) -> Unit) {
    val context = LocalContext.current
    val graph = context.graph
    val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
    val connected by graph.link.connected.collectAsStateWithLifecycle()
    // Today's payments.
    val range = rememberToday()
    // The query is remembered per day range, so it is built again only when the day moves on, not
    // on every recomposition.
    val payments by remember(range) { graph.payments.between(range.first, range.second) }
        .collectAsStateWithLifecycle(emptyList())

    // Only the counter-side pairings describe this counter's owner link.
    val linkPairings = pairings.filter { it.side == PairingSide.COUNTER }
    // The current time is read only at recomposition, so freshness is judged as of the last
    // recomposition.
    val linkState = ownerLinkOf(linkPairings, connected, System.currentTimeMillis())

    StaffMenuContent(
        state = StaffMenuState(
            link = linkState,
            paymentsInfo = "${payments.size} payment${if (payments.size == 1) "" else "s"} · ${totalText(payments)}",
            voiceInfo = "${if (settings.language == VoiceLanguage.DHIVEHI) "Dhivehi" else "English"} · " +
                "${(settings.volume * 100).toInt()}%" +
                if (settings.speakSender) " · says names" else "",
            supportUnread = settings.supportUnread,
        ),
        onOpen = onOpen,
    )
}

/** Counter wiring for the connection screen, with inline pairing and an unpair confirmation. */
@Composable
fun ConnectionRoute(settings: AppSettings, onBack: () -> Unit) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()

    val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
    val connected by graph.link.connected.collectAsStateWithLifecycle()
    val owners = pairings.filter { it.side == PairingSide.COUNTER }

    var pairing by remember { mutableStateOf(false) }
    var unpairing by remember { mutableStateOf(false) }

    ConnectionContent(
        link = ownerLinkOf(owners, connected, System.currentTimeMillis()),
        onBack = onBack,
        onPair = { pairing = true },
        onUnpair = { unpairing = true },
        // The pairing panel shows while pairing, or whenever no owner is paired.
        pairingPanel = when {
            // With no counter-side pairing the panel always shows, whatever the pairing flag says.
            // onDone only clears the flag.
            pairing || owners.isEmpty() -> { { CounterPairingPanel(settings, onDone = { pairing = false }) } }
            else -> null
        },
        onCancelPairing = { pairing = false },
    )
    if (unpairing) {
        ConfirmDialog(
            "Unpair the owner phone?",
            "This counter stops receiving payments until it's paired again.",
            "Unpair",
            { scope.launch { forgetOwners(owners, graph) } },
            { unpairing = false },
        )
    }
}

/** Counter wiring for the voice and volume screen. */
@Composable
fun VoiceRoute(settings: AppSettings, onBack: () -> Unit, title: String = "Voice and volume", showPayerName: Boolean = Edition.isCounter) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    val ttsStatus by graph.announcer.ttsStatus.collectAsStateWithLifecycle()
    // Settings change through a transform of the current value, launched in this composition's
    // scope.
    val onUpdate: ((AppSettings) -> AppSettings) -> Unit =
        { transform -> scope.launch { graph.updateSettings(transform) } }
    VoiceContent(
        settings = settings,
        dhivehiReady = graph.announcer.missingDhivehiClips.isEmpty(),
        ttsProblem = ttsStatus.takeUnless { it == "ok" },
        onUpdate = onUpdate,
        onBack = onBack,
        onTest = { TestAnnouncement.play(context, settings) },
        onTtsSettings = { SystemScreens.ttsSettings(context) },
        title = title,
        showPayerName = showPayerName,
    )
}
