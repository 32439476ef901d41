/*
 * Keeps a subscription state as JSON in a DataStore, asks relay servers for the account behind a
 * token, and raises or clears a daily notification from the result. A check() takes the mutex and
 * runs on the IO dispatcher. It loads the state once, skips when the last check or attempt is
 * recent, queries each candidate server, and derives the next state. It then saves that state and
 * calls remind(). The _state flow mirrors each save, so observers of state see every change. The
 * counter edition skips checks and never reports a stop.
 */
package app.calroren.service

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import app.calroren.Edition
import app.calroren.core.link.NtfyClient
import app.calroren.core.link.Subscription
import app.calroren.core.link.SubscriptionLevel
import app.calroren.data.SettingsRepository
import app.calroren.link.PairingSide
import app.calroren.link.PairingStore

import java.net.URI
import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.subscriptionStore by preferencesDataStore("calroren_subscription")

class SubscriptionManager(
    private val context: Context,
    private val settings: SettingsRepository,
    private val pairings: PairingStore,
) {

    // Taken from the application context so the DataStore is not bound to the lifetime of the
    // context passed in.
    private val store = context.applicationContext.subscriptionStore
    private val key = stringPreferencesKey("state_json")
    // Unknown fields in stored JSON are ignored on decode, and default values are written too, so
    // the stored JSON carries every field.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Serialises checks so two concurrent check() calls cannot interleave their load, save and
    // remind steps.
    private val mutex = Mutex()

    @Volatile
    private var loaded = false
    private val _state = MutableStateFlow(SubscriptionState())
    val state: StateFlow<SubscriptionState> = _state.asStateFlow()

    // Reads the store only on the first call; after that _state is authoritative because save()
    // updates it. A missing key or JSON that fails to decode yields a default SubscriptionState.
    private suspend fun load(): SubscriptionState {
        if (loaded) return _state.value
        val raw = store.data.first()[key]
        _state.value = (raw?.let { runCatching { json.decodeFromString<SubscriptionState>(it) }.getOrNull() }
            ?: SubscriptionState())
        loaded = true
        return _state.value
    }

    // The flow is updated before the disk write, so observers see the new state even if the edit
    // is still pending.
    private suspend fun save(state: SubscriptionState) {
        _state.value = state
        store.edit { it[key] = json.encodeToString(state) }
    }

    suspend fun stopped(): Boolean {
        if (Edition.isCounter) return false
        return load().stopped
    }

    // Settings win when both relay server and token are set; otherwise the first OWNER pairing
    // with a non-blank token is used, and null means no server is known.
    private suspend fun target(): Pair<String, String>? {
        val s = settings.current()
        if (s.relayToken.isNotBlank() && s.relayServer.isNotBlank()) return s.relayServer to s.relayToken
        val own = pairings.pairings.value.firstOrNull { it.side == PairingSide.OWNER && !it.token.isNullOrBlank() }
            ?: return null
        return own.server to own.token!!
    }

    suspend fun check(force: Boolean = false) {
        if (Edition.isCounter) return
        mutex.withLock { withContext(Dispatchers.IO) { checkLocked(force) } }
    }

    private suspend fun checkLocked(force: Boolean) {
        val current = load()
        val now = System.currentTimeMillis()
        // A healthy Fine subscription is rechecked every 6 hours; any other state is rechecked
        // every 15 minutes.
        val interval = if (!current.stopped && current.level == SubscriptionLevel.Fine) SLOW else FAST
        // True when the last check or attempt is too recent to ask the server again.
        val due = if (force) now - current.triedAt < MIN_GAP
        else now - current.checkedAt < interval || now - current.triedAt < RETRY
        // Skipping still calls remind(), so the notification can reappear on a new day without a
        // server call.
        if (due) {
            remind(current)
            return
        }

        val own = target()
        // When stopped, the locked server is asked as well as the current target, and distinct()
        // drops it if both pairs are the same.
        val servers = buildList {
            own?.let { add(it) }
            if (current.stopped && current.lockedServer.isNotBlank())
                add(current.lockedServer to current.lockedToken)
        }.distinct()
        // With no server, a stopped account is kept so its message stays, and both timestamps are
        // set so the next check waits a full interval.
        if (servers.isEmpty()) {
            val next = current.copy(account = if (current.stopped) current.account else null, checkedAt = now, triedAt = now)
            save(next)
            remind(next)
            return
        }

        // Each failing server is logged and dropped; account() may also return null, which is kept
        // as an answer.
        val answers = servers.mapNotNull { (server, token) ->
            runCatching { Triple(server, token, NtfyClient(server, token).account()) }
                .onFailure { e -> Log.i(TAG, "Subscription check failed: ${e.message}") }
                .getOrNull()
        }
        // Only triedAt moves here, so a later unforced check retries after RETRY while checkedAt
        // stays old.
        if (answers.isEmpty()) {
            val next = current.copy(triedAt = now)
            save(next)
            remind(next)
            return
        }

        // While stopped, only answers from the locked host count; any working account there
        // renews, otherwise the stop stays and the account is refreshed.
        val next = if (current.stopped) {
            val locked = hostOf(current.lockedServer)
            val mine = answers.filter { hostOf(it.first) == locked }
            val renewed = mine.firstOrNull { answer -> answer.third?.let { Subscription.works(it) } == true }
            if (renewed != null) {
                Log.i(TAG, "Subscription renewed: announcing again")
                // A fresh state drops the stop and the locked server and token; the notified day and
                // title stay, so remind() clears the old notification.
                SubscriptionState(account = renewed.third, host = locked, checkedAt = now, triedAt = now,
                    notifiedDay = current.notifiedDay, notifiedTitle = current.notifiedTitle)
            } else current.copy(
                account = mine.firstNotNullOfOrNull { it.third } ?: current.account,
                checkedAt = now, triedAt = now,
            )
        } else {
            // The answer from the current target server is preferred, matched by exact server
            // string, otherwise the first answer.
            val (server, token, account) = answers.firstOrNull { it.first == own?.first } ?: answers.first()
            val host = hostOf(server)
            when {
                account == null -> current.copy(account = null, host = host, checkedAt = now, triedAt = now)
                Subscription.works(account) -> current.copy(account = account, host = host, checkedAt = now, triedAt = now)
                // An unknown key on a new host or without a known account is not treated as a stop.
                account.state == "unknown-key" && (current.account == null || current.host != host) ->
                    current.copy(account = null, host = host, checkedAt = now, triedAt = now)
                else -> {
                    // The server and token are locked so later checks keep asking them even if
                    // settings or pairings change.
                    Log.i(TAG, "Subscription stopped (${account.state})")
                    // Falls back to the last known contact when the account has none.
                    val contact = account.contact.ifBlank { current.account?.contact.orEmpty() }
                    current.copy(
                        account = account.copy(contact = contact), host = host,
                        checkedAt = now, triedAt = now,
                        stopped = true, lockedServer = server, lockedToken = token,
                    )
                }
            }
        }
        save(next)
        remind(next)
    }

    /**
     * Shows the subscription message at most once a day per title, and clears
     * the notification once no message applies.
     */
    private suspend fun remind(state: SubscriptionState) {
        // Notification id 3 is shared by alert and clear. Clearing saves only when a title was
        // recorded, which avoids a write on every quiet check.
        val message = state.message
        if (message == null) {
            if (state.notifiedTitle.isNotEmpty()) {
                Notifications.clear(context, 3)
                save(state.copy(notifiedDay = "", notifiedTitle = ""))
            }
            return
        }
        // Same day and same title returns early; a different title on the same day alerts again.
        val day = LocalDate.now().toString()
        if (state.notifiedDay == day && state.notifiedTitle == message.title) return
        Notifications.alert(context, message.title, message.text, 3)
        save(state.copy(notifiedDay = day, notifiedTitle = message.title))
    }

    private fun hostOf(server: String): String =
        runCatching { URI(server.trim()).host?.lowercase() }.getOrNull()
            ?: server.trim().lowercase()

    companion object {
        // FAST is 15 minutes, SLOW 6 hours, RETRY 14 minutes and MIN_GAP, the forced-check floor,
        // 1 minute.
        private const val FAST = 15 * 60 * 1000L
        private const val SLOW = 6 * 60 * 60 * 1000L
        private const val RETRY = 14 * 60 * 1000L
        private const val MIN_GAP = 60 * 1000L
        private const val TAG = "Subscription"
    }
}
