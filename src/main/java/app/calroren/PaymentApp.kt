/*
 * Starts the process-wide AppGraph after the error log and uptime start are set up, and makes it
 * reachable from any Context through the graph extension. The graph's support poll keeps only
 * replies from "easypos" that are newer than the stored timestamp.
 */
package app.calroren

import android.app.Application
import android.content.Context

import app.calroren.core.link.EasyPos
import app.calroren.service.ErrorLog
import app.calroren.service.Notifications
import app.calroren.service.Uptime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaymentApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // Before anything else boots.
        ErrorLog.install(this)
        Uptime.noteStart(this)
        // Reading graph before this assignment throws, because it is lateinit.
        graph = AppGraph(this)
        Notifications.createChannels(this)
    }
}

/** Checks for support replies; raises an alert if one is newer than what we've seen. */
suspend fun AppGraph.checkSupportReplies() {
    val s = settings.current()
    if (Edition.siteUrl.isEmpty() || s.supportId.isBlank() || s.supportSecret.isBlank()) return

    val convo = withContext(Dispatchers.IO) {
        EasyPos.conversation(Edition.siteUrl, EasyPos.ConversationRef(s.supportId, s.supportSecret))
    }
    val newReply = convo.messages
        .filter { it.from == "easypos" && it.at > s.supportLastReplyAt }
        .maxByOrNull { it.at } ?: return

    // Storing the newest time means older replies never alert again; with a stored time of 100 and
    // replies at 120 and 150, the stored time becomes 150 and one alert is raised.
    settings.update { it.copy(supportLastReplyAt = newReply.at, supportUnread = true) }
    Notifications.supportReply(appContext, newReply.text)
}

val Context.graph: AppGraph get() = (applicationContext as PaymentApp).graph
