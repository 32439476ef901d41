/*
 * Builds the shop owner's home screen in two layers. The route reads live payments, pairings,
 * settings, subscription state and phone health, and turns them into one HomeState of ready-made
 * strings and issue banners. The stateless content composable only draws that state. It reports
 * taps through onOpen with an OwnerDest and through onLock. subscriptionIssue turns the
 * subscription message into one banner entry, and the route forces one subscription check when it
 * first enters composition.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.calroren.Edition
import app.calroren.graph
import app.calroren.core.PayMvQrParser
import app.calroren.core.link.SubscriptionLevel
import app.calroren.data.AppSettings
import app.calroren.link.PairingSide
import app.calroren.service.PhoneBrand
import app.calroren.service.SubscriptionState
import kotlinx.coroutines.launch

/**
 * Draws only from state and holds no state of its own, so any HomeState can be passed in to render
 * a given situation.
 */
@Composable
fun OwnerHomeContent(
    state: HomeState,
    onLock: () -> Unit = {},
    onOpen: (OwnerDest) -> Unit,
) {
    Page {
        // The active shop and a one-line read on payments.
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(
                    state.shopName,
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                StatusLabel(
                    label = when {
                        // Order matters: a phone that is not reading payments shows that message
                        // even when the subscription has also stopped. The tone is Ok only when
                        // listening is true and the subscription has not stopped.
                        !state.listening -> "Not reading payments"
                        state.subscriptionStopped -> "Not announcing: subscription ended"
                        else -> "Listening for payments"
                    },
                    tone = if (state.listening && !state.subscriptionStopped) Tone.Ok else Tone.Error,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            IconButton(onClick = onLock) {
                Icon(Icons.Filled.Lock, contentDescription = "Lock", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Errors first, so the owner sees what stops the phone announcing
        // before anything else. Each banner carries its own fix.
        state.issues
            .sortedBy { if (it.tone == Tone.Error) 0 else 1 }
            .forEach { Banner(message = it.label, tone = it.tone, actionLabel = it.action.takeIf { _ -> it.onFix != null }, onAction = it.onFix, title = it.title) }

        // Hero: today's money, in the brand colour.
        SectionCard(container = heroColor(), onClick = { onOpen(OwnerDest.PAYMENTS) }, contentPadding = PaddingValues(20.dp)) {
            Text("Received today", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            // total arrives already formatted by the route; nothing here computes money.
            Text(
                state.total,
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(vertical = 2.dp),
            )
            Text(
                state.summary,
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The four things to look after, each a tap away.
        SectionCard {
            // The hero card above and this row both lead to PAYMENTS, so the screen has two ways
            // in to the same list.
            ListRow("Payments", state.paymentsInfo, leading = Icons.AutoMirrored.Filled.ReceiptLong, onClick = { onOpen(OwnerDest.PAYMENTS) })
            RowDivider()
            ListRow("Counter display", state.displayInfo, leading = Icons.Filled.QrCode2, onClick = { onOpen(OwnerDest.DISPLAY) })
            RowDivider()
            ListRow("Counter devices", state.devicesInfo, leading = Icons.Filled.Devices, onClick = { onOpen(OwnerDest.DEVICES) })
            RowDivider()
            ListRow("Settings", state.settingsInfo, leading = Icons.Filled.Tune, onClick = { onOpen(OwnerDest.SETTINGS) })
        }

        // Three latest payments, newest first.
        if (state.recent.isNotEmpty()) {
            // The heading and list appear only when recent has entries, and the route caps recent
            // at three.
            SectionTitle("Latest payments")
            PaymentList(rows = state.recent, onClick = { onOpen(OwnerDest.PAYMENTS) })
        }
    }
}

/** Subscription message as a banner; an ended subscription is an error, anything else a warning. */
fun subscriptionIssue(state: SubscriptionState, onCheck: () -> Unit): Issue? {
    // With no message there is no banner at all, whatever the subscription level is.
    val message = state.message ?: return null
    // A Stopped level gives an Error banner with the label "Check again". Any other level that
    // carries a message gives a Warning labelled "Check". Issue takes text, onFix, tone, action
    // and title in that order.
    val stopped = state.level is SubscriptionLevel.Stopped
    return Issue(
        message.text,
        onCheck,
        if (stopped) Tone.Error else Tone.Warning,
        if (stopped) "Check again" else "Check",
        message.title,
    )
}

/**
 * Reads the live at-a-glance snapshot, shapes it for [OwnerHomeContent], and wires the
 * real problem checks and the "Open" navigation.
 */
@Composable
fun OwnerHomeRoute(settings: AppSettings, onOpen: (OwnerDest) -> Unit) {
    val ctx = LocalContext.current
    val graph = ctx.graph
    val h = rememberHealth()
    val scope = rememberCoroutineScope()

    // Today's payments, as a live stream that moves on to the next day while this screen stays
    // composed.
    val today = rememberToday()
    // Keying remember on today rebuilds the query when the day bounds change. Until the first
    // emission the list is empty, so the screen briefly shows zero payments.
    val payments by remember(today) { graph.payments.between(today.first, today.second) }
        .collectAsStateWithLifecycle(initialValue = emptyList())

    val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
    // The payload is parsed again only when it changes. A blank payload or a parse failure gives
    // null, which shows "Add your QR" and drops the QR account name from the shop-name fallback.
    val ownerQr = remember(settings.ownerQrPayload) {
        settings.ownerQrPayload.takeIf { it.isNotBlank() }
            ?.let { runCatching { PayMvQrParser.parse(it) }.getOrNull() }
    }
    // Keyed on the logo timestamp, so the logo lookup runs again only after that setting changes.
    val hasLogo = remember(settings.ownerLogoUpdatedAt) { graph.logos.ownerLogo() != null }
    val sub by graph.subscription.state.collectAsStateWithLifecycle()

    // The Unit key runs this once each time the route enters composition, and force = true asks
    // for a fresh check.
    LaunchedEffect(Unit) { graph.subscription.check(force = true) }

    val guide = remember { PhoneBrand.guide() }

    // Real, actionable problems only. A missing relay connection shows as a warning,
    // except in builds with no site to connect to.
    val issues = buildList {
        // The banner's button starts a forced check in a scope tied to this composition.
        subscriptionIssue(sub) { scope.launch { graph.subscription.check(force = true) } }?.let { add(it) }
        if (settings.supportUnread) add(Issue("Tillbridge replied to your message", tone = Tone.Ok, action = "Open", onFix = { onOpen(OwnerDest.SUPPORT) }))
        // The relay warning needs both a blank token and a non-empty site URL. Without a site URL
        // there is nothing to connect to, so no warning is added.
        if (settings.relayToken.isBlank() && Edition.siteUrl.isNotEmpty())
            add(Issue("Connect to Tillbridge so your counters get payments", tone = Tone.Warning, action = "Connect", onFix = { onOpen(OwnerDest.CHECK_INS) }))
        if (!h.notificationAccess)
            add(Issue("Notification access is off", { SystemScreens.notificationAccess(ctx) }))
        // Shown only while notification access is on, so it never appears alongside the access-off
        // banner.
        if (h.notificationAccess && !h.readerRunning)
            add(Issue("Not reading bank notifications: turn notification access off and on", { SystemScreens.notificationAccess(ctx) }))
        if (!h.batteryUnrestricted)
            add(Issue("Battery is restricted", { SystemScreens.batteryUnrestricted(ctx) }))
        // A reminder for strict brands until the owner confirms the background setup.
        if (guide.strict && !settings.keepRunningConfirmed)
            add(Issue("Finish the background setup for ${guide.name}", { onOpen(OwnerDest.KEEP_RUNNING) }, Tone.Warning, "Open"))
        if (!h.canPostNotifications)
            add(Issue("Notifications are blocked", { SystemScreens.appNotifications(ctx) }))
        // The threshold is 0.30. Rounding is down by toInt: 0.25 reads "Alarm volume is low (25%)"
        // and 0.299 reads 29%.
        if (h.alarmVolume < 0.30f)
            add(Issue("Alarm volume is low (${(h.alarmVolume * 100).toInt()}%)", { SystemScreens.soundSettings(ctx) }, Tone.Warning))
    }

    // A non-blank saved account name wins. Next comes the name parsed from the QR, and "My shop"
    // is used last.
    val shopName = settings.ownerAccountName.takeIf { it.isNotBlank() }
        ?: ownerQr?.accountName
        ?: "My shop"
    // Counts as listening only when access is granted and the reader is running. An access grant
    // on its own is not enough.
    val listening = h.notificationAccess && h.readerRunning
    val total = totalText(payments)

    val state = HomeState(
        shopName = shopName,
        listening = listening,
        total = total,
        summary = run {
            val n = payments.size
            // Example: one payment gives "1 payment · last at …" and three give "3 payments · …".
            // The time shown comes from the first element of the list.
            if (n == 0) "0 payments" else "$n payment${if (n == 1) "" else "s"} · last at ${timeText(payments.first().timestamp)}"
        },
        paymentsInfo = run {
            val n = payments.size
            if (n == 0) "0 today" else "$n today"
        },
        displayInfo = when {
            // Branches are checked in order, so a missing QR hides any two-QR or logo status.
            ownerQr == null -> "Add your QR"
            settings.hasTwoQrs && hasLogo -> "2 QR codes and logo set"
            settings.hasTwoQrs -> "2 QR codes set"
            hasLogo -> "QR and logo set"
            else -> "QR set"
        },
        devicesInfo = run {
            // Only OWNER-side pairings are counted. The settings line below also says "Voice on"
            // when no such pairing exists, even if local speech is off.
            val n = pairings.count { it.side == PairingSide.OWNER }
            if (n == 0) "None paired" else "$n paired"
        },
        settingsInfo = if (settings.speakLocally || pairings.none { it.side == PairingSide.OWNER }) "Voice on" else "Voice off here",
        recent = payments.take(3).map { it.toRow() },
        issues = issues,
        subscriptionStopped = sub.stopped,
    )

    // Locking goes straight to the graph's lock, and navigation is passed through unchanged.
    OwnerHomeContent(state = state, onLock = { graph.lock.lock() }, onOpen = onOpen)
}
