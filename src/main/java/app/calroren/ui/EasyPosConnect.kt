/*
 * Connects a shop to the EasyPOS relay and runs its support messaging as Compose screens. The
 * screens call EasyPos suspend functions for the network work. joinEasyPosRelay fetches the site's
 * config, signs the shop up, and writes the relay address and key into settings. JoinRelayCard and
 * AutoJoinSection collect the name and phone for that call and hide themselves once a key is
 * saved. SupportRoute chooses its screen from settings alone: with no saved conversation id and
 * secret it shows SupportFirstMessage, which opens a conversation and saves both, and otherwise
 * SupportConversation, which polls and answers until the user clears them. diagnostics builds the
 * optional setup report sent with the first message.
 */
package app.calroren.ui

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.calroren.AppGraph
import app.calroren.Edition
import app.calroren.core.link.EasyPos
import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.link.PairingSide
import app.calroren.service.Health
import app.calroren.service.Notifications
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reply channels offered on the first message: key to label. */
internal val CHANNELS = listOf(
    "inapp" to "In the app",
    "viber" to "Viber",
    "whatsapp" to "WhatsApp",
    "call" to "Call",
)

/**
 * Signs this shop up at the EasyPOS relay and saves the key it hands back.
 * Returns null when it worked, otherwise the text to show.
 */
suspend fun joinEasyPosRelay(g: AppGraph, shopName: String, phone: String): String? {
    // An empty site URL means this build has no site to join through, so the function stops before
    // any network call.
    val site = Edition.siteUrl
    if (site.isEmpty()) {
        return "Automatic connection isn't available in this version. Send EasyPOS a message from Help and support."
    }
    // Trimming first means a name of only spaces, such as "   ", becomes empty and gets the prompt
    // below instead of reaching signup.
    val name = shopName.trim()
    if (name.isEmpty()) return "Type your shop's name."
    return try {
        // Both calls run off the main thread and yield the config's relay address paired with the
        // key signup returns; nothing is saved unless both succeed.
        val (relay, token) = withContext(Dispatchers.IO) {
            val config = EasyPos.appConfig(site)
            // A config that doesn't accept new shops, or has a blank signup token, becomes a
            // Refused, so its text reaches the user through the first catch.
            if (!config.acceptNew || config.signupToken.isBlank()) {
                throw EasyPos.Refused("EasyPOS isn't taking new shops right now. Try again later, or send us a message.")
            }
            config.relayUrl to EasyPos.signup(config.relayUrl, config.signupToken, name, phone)
        }
        // An existing device name is kept, and the shop name fills it only when it is blank; the
        // phone is saved trimmed.
        g.settings.update {
            it.copy(
                deviceName = it.deviceName.ifBlank { name },
                relayServer = relay,
                relayToken = token,
                shopName = name,
                supportPhone = phone.trim(),
            )
        }
        g.subscription.check(true)
        null
    } catch (e: EasyPos.Refused) {
        e.message
    } catch (e: IOException) {
        "Couldn't connect. Check the internet connection and try again."
    } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException without a message falls back to this generic line.
        e.message ?: "Couldn't connect. Try again later."
    } catch (e: Exception) {
        "Couldn't connect: ${e.message}"
    }
}

/** Connects this shop to the relay, or says that it already is. */
@Composable
fun JoinRelayCard(settings: AppSettings, onJoined: () -> Unit = {}) {
    val g = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    // remember keeps the typed values across recompositions, so these start from settings only on
    // first composition; a blank shop name starts the field from the owner account name.
    var name by remember { mutableStateOf(settings.shopName.ifBlank { settings.ownerAccountName }) }
    var phone by remember { mutableStateOf(settings.supportPhone) }
    // busy stops a second join from launching while one is still running.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Once settings carry a non-blank relayToken, as after a successful join, the card shows only
    // the connected banner.
    if (settings.relayToken.isNotBlank()) {
        // A blank shop name gives the title "Connected"; a shop name of "Corner" gives "Connected
        // as Corner".
        val shown = settings.shopName.takeUnless { it.isBlank() }
        Banner(
            "Your counters can get payments from this phone.", Tone.Ok,
            title = "Connected" + (shown?.let { " as $it" } ?: ""),
        )
        return
    }

    SectionCard(contentPadding = PaddingValues(16.dp)) {
        OutlinedTextField(
            value = name, onValueChange = { name = it },
            label = { Text("Shop name") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = phone, onValueChange = { phone = it },
            label = { Text("Phone number") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        AppButton("Connect", {
            // Taps while busy are ignored; joinEasyPosRelay turns its failures into returned text,
            // so busy is reset after either outcome.
            if (!busy) scope.launch {
                busy = true
                error = null
                val problem = joinEasyPosRelay(g, name, phone)
                busy = false
                // onJoined runs only on success; a failure keeps the fields as typed and shows the
                // text in the banner below.
                if (problem == null) onJoined() else error = problem
            }
        })
    }
    error?.let { Banner(it, Tone.Error) }
}

/** Opens the running conversation, or the first message when there is none yet. */
@Composable
fun SupportRoute(settings: AppSettings, onBack: () -> Unit) {
    // Both values must be non-blank; if either is blank, as after starting a new conversation, the
    // first-message screen is shown.
    if (settings.supportId.isNotBlank() && settings.supportSecret.isNotBlank()) {
        SupportConversation(settings, onBack)
    } else {
        SupportFirstMessage(settings, onBack)
    }
}

/** Sends the first message and switches the screen to the open conversation. */
@Composable
private fun SupportFirstMessage(settings: AppSettings, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val g = ctx.graph
    val handler = LocalUriHandler.current
    val pairings by g.pairings.pairings.collectAsStateWithLifecycle()
    // The shop field falls back to the device name when no shop name is saved; channel starts at
    // "inapp", which needs no phone.
    var shop by remember { mutableStateOf(settings.shopName.ifBlank { settings.deviceName }) }
    var channel by remember { mutableStateOf("inapp") }
    var phone by remember { mutableStateOf(settings.supportPhone) }
    var message by remember { mutableStateOf("") }
    var attachCounters by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    val site = Edition.siteUrl
    // Every CHANNELS key other than "inapp" asks for a phone number.
    val needsPhone = channel != "inapp"

    Page(
        bottomBar = {
            if (site.isNotEmpty()) {
                // Send needs a shop name and a message, and for phone channels at least seven
                // digits, with separators ignored: "+30 69 123" counts 7 digits and passes.
                val ready = shop.isNotBlank() && message.isNotBlank() &&
                    (!needsPhone || phone.count { it.isDigit() } >= 7)
                // The handler calls withContext, so ActionButton runs it as a suspending block.
                ActionButton("Send", {
                    error = null
                    val who = shop.trim()
                    // For "inapp" the reply number is empty, and that empty value is also what
                    // gets saved as supportPhone below.
                    val reply = if (channel != "inapp") phone.trim() else ""
                    try {
                        // Paired counters and owner phones are counted from the current pairings.
                        val opened = withContext(Dispatchers.IO) {
                            EasyPos.openConversation(
                                site, who, channel, reply, message.trim(),
                                if (attachCounters) diagnostics(
                                    settings, g.currentHealth(),
                                    pairings.count { it.side == PairingSide.OWNER },
                                    pairings.count { it.side == PairingSide.COUNTER },
                                ) else "",
                            )
                        }
                        // The saved id and secret are what SupportRoute checks, so settings
                        // carrying them make the route show SupportConversation instead.
                        g.settings.update {
                            it.copy(
                                shopName = who, supportPhone = reply,
                                supportId = opened.id, supportSecret = opened.secret,
                            )
                        }
                    } catch (e: EasyPos.Refused) {
                        error = e.message
                    } catch (e: IOException) {
                        error = "Couldn't reach the server. Check the internet connection and try again."
                    } catch (e: IllegalArgumentException) {
                        error = e.message ?: "Couldn't send."
                    } catch (e: Exception) {
                        error = "Couldn't send: ${e.message}"
                    }
                }, enabled = ready)
            }
        },
    ) {
        TopBar("Help and support", onBack)
        // Without a site, the page shows only this banner, and the bottom bar above offers no Send
        // button.
        if (site.isEmpty()) {
            Banner("Messages aren't available in this version. Ask whoever set up the app for you.", Tone.Neutral)
            return@Page
        }
        Heading("Send us a message", "A real person reads it. The answer arrives here, with a notification.")

        SectionCard(contentPadding = PaddingValues(16.dp)) {
            // Every edit clears the error, so an old failure doesn't stay under changed input.
            OutlinedTextField(
                value = shop, onValueChange = { shop = it; error = null },
                label = { Text("Shop name") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = message, onValueChange = { message = it; error = null },
                label = { Text("Message") },
                minLines = 5, maxLines = 10,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "How can we reach you?",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 10.dp),
            )
            CHANNELS.forEach { (key, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = channel == key, onClick = { channel = key })
                    Text(label)
                }
            }
            // Switching back to "inapp" hides the phone field but keeps what was typed in it.
            if (needsPhone) {
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it; error = null },
                    label = { Text("Your phone number") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Include setup details", Modifier.weight(1f))
                Switch(checked = attachCounters, onCheckedChange = { attachCounters = it })
            }
        }
        error?.let { Banner(it, Tone.Error) }

        SectionCard {
            ListRow(
                "Open the EasyPOS website",
                site.removePrefix("https://"),
                Icons.AutoMirrored.Filled.HelpOutline,
                { handler.openUri(site) },
            )
        }
    }
}

/**
 * The open conversation with shop support. Loaded when the screen opens and
 * every 30 seconds while it stays open.
 */
@Composable
private fun SupportConversation(settings: AppSettings, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val g = ctx.graph
    val scope = rememberCoroutineScope()
    // ref is rebuilt from settings on each composition and keys the polling effect below.
    val ref = EasyPos.ConversationRef(settings.supportId, settings.supportSecret)

    var conversation by remember { mutableStateOf<EasyPos.Conversation?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var askStartNew by remember { mutableStateOf(false) }

    // load is a local suspend function, so the polling loop can write the remembered state
    // directly.
    suspend fun load() {
        try {
            val loaded = withContext(Dispatchers.IO) { EasyPos.conversation(Edition.siteUrl, ref) }
            conversation = loaded
            error = null
            // Opening the screen shows the replies, so they are read already
            val newest = loaded.messages.filter { m -> m.from == "easypos" }.maxOfOrNull { m -> m.at } ?: 0L
            g.settings.update {
                // maxOf keeps supportLastReplyAt from moving back: a stored 500 with a newest of
                // 300 stays 500.
                it.copy(supportLastReplyAt = maxOf(it.supportLastReplyAt, newest), supportUnread = false)
            }
            Notifications.clear(ctx, Notifications.SUPPORT_ID)
        } catch (e: EasyPos.Refused) {
            // Refused always replaces the error text, even while a conversation is already shown.
            error = e.message
        } catch (_: Exception) {
            // Other failures show an error only before the first successful load; a later failed
            // poll keeps the last conversation on screen with no banner.
            if (conversation == null) error = "Couldn't load the conversation. Check the internet connection."
        }
    }

    // Loads at once and then every 30 seconds; the effect is cancelled when the screen leaves
    // composition and restarts when ref differs by equality.
    LaunchedEffect(ref) {
        while (true) {
            load()
            delay(30_000)
        }
    }

    fun send() {
        // A draft of only whitespace sends nothing.
        val text = draft.trim(); if (text.isBlank()) return
        scope.launch {
            // sending disables the Send button until the request ends, so one draft isn't sent
            // twice.
            error = null; sending = true
            try {
                val updated = withContext(Dispatchers.IO) { EasyPos.answer(Edition.siteUrl, ref, text) }
                // The returned conversation is shown at once, without waiting for the next poll;
                // the draft is cleared only on success, so a failed send keeps the text.
                conversation = updated
                draft = ""
            } catch (e: Exception) { error = e.message ?: "Couldn't send." }
            sending = false
        }
    }

    Page(
        bottomBar = {
            OutlinedTextField(
                value = draft, onValueChange = { draft = it },
                label = { Text("Message back to shop support") },
                minLines = 2, maxLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            ActionButton("Send", { send() }, enabled = draft.isNotBlank() && !sending)
        },
    ) {
        TopBar("Help and support", onBack)

        val meta = conversation
        // "Loading…" shows only until the first load has either succeeded or failed.
        if (meta == null && error == null) Hint("Loading…")

        // Messages from "you" sit at the right in the primary color; every other sender is
        // labelled "EasyPOS" and sits left on the surface color with an outline.
        meta?.messages?.forEach { item ->
            val mine = item.from == "you"
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    shape = MaterialTheme.shapes.large,
                    color = if (mine) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surface,
                    contentColor = if (mine) MaterialTheme.colorScheme.onPrimary
                        else MaterialTheme.colorScheme.onSurface,
                    border = if (mine) null else BorderStroke(
                        1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            if (mine) "You" else "EasyPOS",
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(item.text, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        // The last message is ours: say where the answer will come
        if (meta != null && meta.messages.lastOrNull()?.from == "you") {
            Hint("We'll answer here. You get a notification when we do.")
        }
        error?.let { Banner(it, Tone.Error) }

        AppButton("Start a new conversation", { askStartNew = true }, style = ButtonStyle.Quiet)
    }

    if (askStartNew) ConfirmDialog(
        "Start a new conversation?",
        "This one closes here. Your next message starts a new one.",
        "Start new",
        {
            // Clearing the id and secret makes SupportRoute fall back to SupportFirstMessage; this
            // step only changes local settings.
            scope.launch { g.settings.update { it.copy(supportId = "", supportSecret = "") } }
            // The dialog closes at once, without waiting for the settings write.
            askStartNew = false
        },
        { askStartNew = false },
        false,
    )
}

/**
 * What is set up on this phone, for a support message. No shop name, no money,
 * no numbers they typed.
 */
internal fun diagnostics(
    s: AppSettings, h: Health, counters: Int, owners: Int): String = buildString {
    appendLine(
        "App: ${if (Edition.isCounter) "EasyPOS Display (counter)" else "EasyPOS Voice (owner)"} 0.1.0",
    )
    appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}")
    appendLine("Role: ${s.role} · setup done: ${s.setupDone}")
    appendLine("Relay: ${s.relayServer.removePrefix("https://").substringBefore('/')} · key set: ${s.relayToken.isNotBlank()}")
    // Counter builds report paired owner phones; owner builds report paired counters and the
    // enabled banks, sorted and joined with commas.
    if (Edition.isCounter) appendLine("Paired owner phones: $owners")
    else appendLine("Paired counters: $counters · banks: ${s.enabledBanks.sorted().joinToString()}")
    appendLine("Notification access: ${h.notificationAccess} · reader running: ${h.readerRunning}")
    appendLine("Battery unrestricted: ${h.batteryUnrestricted} · notifications allowed: ${h.canPostNotifications}")
    // Volumes are fractions scaled to percent and truncated by toInt, so 0.755 reports 75%.
    appendLine("Alarm volume: ${(h.alarmVolume * 100).toInt()}% · app volume: ${(s.volume * 100).toInt()}% · language: ${s.language}")
    // The last line uses append, so the report has no trailing newline.
    append("Quiet hours: ${s.quietHoursEnabled} · keep-running confirmed: ${s.keepRunningConfirmed}")
}

/** The row that opens Help and support; [newReply] tells of an unread answer. */
@Composable
fun SupportRow(newReply: Boolean = false, onClick: () -> Unit) {
    // newReply changes only the subtitle.
    ListRow(
        "Help and support",
        if (newReply) "New reply from EasyPOS"
            else "Send a message to EasyPOS",
        Icons.AutoMirrored.Filled.HelpOutline,
        onClick,
    )
}

/**
 * Shown when this build has a site to join through but no relay key has been
 * saved yet.
 */
@Composable
fun AutoJoinSection(settings: AppSettings) {
    // The section renders nothing without a site or once a relay key exists, so JoinRelayCard's
    // connected banner never appears from here.
    if (Edition.siteUrl.isEmpty() || settings.relayToken.isNotBlank()) return
    SectionTitle("Connect automatically")
    Hint(
        "Your counters get payments once this shop is connected. Only the shop's name is needed.",
        modifier = Modifier.padding(horizontal = 4.dp),
    )
    // No onJoined is passed; after a join, the saved key hides this section on the next
    // composition with updated settings.
    JoinRelayCard(settings)
}
