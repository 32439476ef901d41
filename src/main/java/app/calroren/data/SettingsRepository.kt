/*
 * Keeps app settings as one JSON string plus several timestamps in a single preferences DataStore,
 * and exposes both as flows. The settings read path and the update path both decode the JSON
 * leniently and pass it through forEdition, so the relay-server rewrite and the counter-edition
 * role are applied whether settings are read or written. Timestamps are separate long keys, each
 * written by its own mark method.
 */
package app.calroren.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import app.calroren.Edition

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The one preferences store settings and status live in (file datastore/settings.preferences_pb). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(context: Context) {

    private val store: DataStore<Preferences> = context.applicationContext.dataStore
    // ignoreUnknownKeys lets stored JSON with fields that AppSettings lacks still decode, and
    // encodeDefaults writes every field, defaults included.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    val settings: Flow<AppSettings> = store.data.map { prefs ->
        val raw = prefs[Keys.settings]
        // A missing key or unparseable JSON yields a default AppSettings instead of an error.
        forEdition(raw?.let { runCatching { json.decodeFromString<AppSettings>(it) }.getOrNull() } ?: AppSettings())
    }

    val status: Flow<Status> = store.data.map { prefs ->
        Status(
            lastBankNotificationAt = prefs[Keys.lastBankNotificationAt] ?: 0,
            listenerConnectedAt = prefs[Keys.listenerConnectedAt] ?: 0,
            listenerDisconnectedAt = prefs[Keys.listenerDisconnectedAt] ?: 0
        )
    }

    // In the counter edition the role is always COUNTER.
    private fun forEdition(s: AppSettings): AppSettings {
        // A relay server set to the public ntfy.sh is replaced with the dedicated server.
        val normalized =
            if (s.relayServer.trim().trimEnd('/') == "https://ntfy.sh") {
                s.copy(relayServer = "https://notify-host.example")
            } else {
                s
            }
        if (!Edition.isCounter) return normalized
        return normalized.copy(role = Role.COUNTER)
    }

    // Suspends for the store's first emission and returns it already passed through forEdition.
    suspend fun current(): AppSettings = settings.first()

    suspend fun update(transform: (AppSettings) -> AppSettings) {
        // DataStore serializes edit blocks, so this read-transform-write cannot interleave with
        // another update.
        store.edit { prefs ->
            val s = prefs[Keys.settings]?.let { runCatching { json.decodeFromString<AppSettings>(it) }.getOrNull() } ?: AppSettings()
            // forEdition runs before transform, so transform sees normalized values, and again
            // after it, so transform cannot undo the role or relay-server rules.
            prefs[Keys.settings] = json.encodeToString(forEdition(transform(forEdition(s))))
        }
    }

    suspend fun markBankNotification(at: Long) = store.edit { it[Keys.lastBankNotificationAt] = at }

    suspend fun markListenerConnected(at: Long) = store.edit { it[Keys.listenerConnectedAt] = at }

    suspend fun markListenerDisconnected(at: Long) = store.edit { it[Keys.listenerDisconnectedAt] = at }

    // Returns 0 when no warning has been recorded.
    suspend fun heartbeatWarnedAt(): Long = store.data.first()[Keys.heartbeatWarnedAt] ?: 0L

    suspend fun markHeartbeatWarned(at: Long) = store.edit { it[Keys.heartbeatWarnedAt] = at }


    // These strings are the stored key names, and renaming one leaves existing values unread.
    private object Keys {
        val settings = stringPreferencesKey("settings_json")
        val lastBankNotificationAt = longPreferencesKey("last_bank_notification_at")
        val listenerConnectedAt = longPreferencesKey("listener_connected_at")
        val listenerDisconnectedAt = longPreferencesKey("listener_disconnected_at")
        val heartbeatWarnedAt = longPreferencesKey("heartbeat_warned_at")
    }

}
