/*
 * Opens a new support conversation from the form values and saves the returned id and secret to
 * settings. Diagnostics are built only when attach is set, the network call runs on the IO
 * dispatcher, and error ends as the refusal message, a generic connection message, or null on
 * success.
 */
package app.calroren.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.calroren.AppGraph
import app.calroren.core.link.EasyPos
import app.calroren.data.AppSettings
import app.calroren.link.Pairing
import app.calroren.link.PairingSide
import app.calroren.service.Health
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendSupportFirstMessage(
    context: Context,
    settings: AppSettings,
    graph: AppGraph,
    attach: MutableState<Boolean>,
    pairings: State<List<Pairing>>,
    site: String,
    name: MutableState<String>,
    channel: MutableState<String>,
    phone: MutableState<String>,
    text: MutableState<String>,
    error: MutableState<String?>,
) {
    val health = Health.check(context)
    val diagnostics = if (attach.value) {
        // For example, two OWNER pairings and one COUNTER pairing give owner 2 and counter 1.
        val owner = pairings.value.count { it.side == PairingSide.OWNER }
        val counter = pairings.value.count { it.side == PairingSide.COUNTER }
        diagnostics(settings, health, owner, counter)
    } else {
        ""
    }
    try {
        val ref = withContext(Dispatchers.IO) {
            EasyPos.openConversation(
                site,
                name.value.trim(),
                channel.value,
                phone.value.trim(),
                text.value.trim(),
                diagnostics,
            )
        }
        // Stores the new conversation credentials, and a blank phone keeps the stored support
        // phone rather than clearing it.
        graph.settings.update { current ->
            current.copy(
                supportId = ref.id,
                supportSecret = ref.secret,
                supportPhone = phone.value.trim().ifBlank { current.supportPhone },
                // A new conversation starts with no read state.
                supportLastReplyAt = 0L,
                supportUnread = false,
            )
        }
    } catch (e: EasyPos.Refused) {
        // Refused is caught before Exception so that its own message reaches the user.
        error.value = e.message
        return
    } catch (_: Exception) {
        error.value = "Couldn't send. Check the internet connection and try again."
        return
    }
    // Reached only on success, since both failure branches return early.
    error.value = null
}
