/*
 * Sends the draft as an answer to one support conversation on the IO dispatcher and writes the
 * outcome into the caller's state holders.
 */
package app.calroren.ui

import androidx.compose.runtime.MutableState
import app.calroren.Edition
import app.calroren.core.link.EasyPos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SupportConversationSend(
    private val ref: EasyPos.ConversationRef,
    private val draft: MutableState<String>,
    private val conv: MutableState<EasyPos.Conversation?>,
    private val error: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    suspend fun invoke() {
        try {
            val updated = withContext(Dispatchers.IO) {
                EasyPos.answer(Edition.siteUrl, ref, draft.value)
            }
            conv.value = updated
            // The draft is cleared only after a successful answer, so failed text stays for a
            // retry.
            draft.value = ""
            error.value = null
        } catch (e: EasyPos.Refused) {
            // A refusal shows its own message, while other exceptions get a generic connection
            // hint.
            error.value = e.message
        } catch (e: Exception) {
            error.value = "Couldn't send. Check the internet connection and try again."
        }
        sending.value = false
    }
}
