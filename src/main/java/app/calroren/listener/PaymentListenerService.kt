package app.calroren.listener

import android.app.Notification
import android.app.Person
import android.os.Build
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.calroren.graph
import app.calroren.service.ErrorLog
import app.calroren.service.KeepAliveService
import app.calroren.service.WakeGuard
import kotlinx.coroutines.launch

/**
 * Hands notifications from interesting packages to the PaymentProcessor, which decides whether
 * they describe a payment worth speaking.
 */
class PaymentListenerService : NotificationListenerService() {

    override fun onListenerConnected() {
        connected = true
        val graph = this.graph
        graph.scope.launch {
            graph.settings.markListenerConnected(System.currentTimeMillis())
        }
        // Notifications already showing when the listener connects are handed to the processor
        // for recovery.
        try {
            // A failure while reading the notifications already showing is only logged, so
            // KeepAliveService.start below still runs.
            activeNotifications?.forEach { sbn ->
                toIncoming(sbn)?.let { graph.processor.recover(it) }
            }
        } catch (e: Exception) {
            ErrorLog.record(this, "reading notifications already showing", e)
        }
        KeepAliveService.start(this)
    }

    override fun onListenerDisconnected() {
        connected = false
        val graph = this.graph
        graph.scope.launch {
            graph.settings.markListenerDisconnected(System.currentTimeMillis())
        }
    }

    /**
     * connected is cleared here too, so it is false once the service is gone even without a
     * disconnect callback.
     */
    override fun onDestroy() {
        connected = false
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        try {
            val incoming = toIncoming(sbn) ?: return
            // Keep the device awake while the notification is processed.
            WakeGuard.hold(this, 45_000L)
            graph.processor.submit(incoming)
        } catch (e: Exception) {
            ErrorLog.record(this, "reading a notification from ${sbn.packageName}", e)
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Only removals from interesting packages of other apps are passed on.
        try {
            // This app's own notifications are never passed on, here or in toIncoming.
            if (sbn.packageName == packageName) return
            if (!graph.processor.isInteresting(sbn.packageName)) return
            graph.processor.removed(sbn.key)
        } catch (e: Exception) {
            ErrorLog.record(this, "a removed notification", e)
        }
    }

    /** null when the notification is not to be processed. */
    private fun toIncoming(sbn: StatusBarNotification): PaymentProcessor.Incoming? {
        if (sbn.packageName == packageName) return null
        val graph = this.graph
        if (!graph.processor.isInteresting(sbn.packageName)) return null
        val notification = sbn.notification
        // Group summaries are skipped.
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null

        val extras = notification.extras
        // The expanded title is preferred over the collapsed one when both are set.
        var title = (extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
            ?: extras.getCharSequence(Notification.EXTRA_TITLE))?.toString() ?: ""
        // Sources are tried in order: MessageStyle messages, then inbox lines, then big text, then
        // plain text. When none is set, the list is empty.
        var texts: List<String> =
            messages(extras) ?: lines(extras)
                ?: listOfNotNull(
                    extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                        ?: extras.getCharSequence(Notification.EXTRA_TEXT),
                ).map { it.toString() }

        // An SMS app not tied to a bank by package is only used when one of its senders is a
        // known bank, and then only that sender's messages are taken when they can be told apart.
        if (graph.processor.isSmsApp(sbn.packageName) &&
            graph.processor.bankForPackageOnly(sbn.packageName) == null
        ) {
            val candidates = listOfNotNull(
                extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString(),
                extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
                extras.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString(),
            ) + messageSenders(extras)
            // When no candidate is a known bank sender, the whole notification is dropped.
            val sender = graph.processor.bankSmsSender(sbn.packageName, candidates)
                ?: return null
            title = sender
            // A null from bankMessages keeps the texts found above. If senders are named but none
            // match, texts becomes empty.
            bankMessages(extras, sender)?.let { texts = it }
        }

        // A notification with a blank title and only blank texts gives nothing to process.
        if (title.isBlank() && texts.all { it.isBlank() }) return null
        return PaymentProcessor.Incoming(
            sbn.packageName,
            sbn.key,
            notification.`when`,
            title,
            texts,
            sbn.postTime,
        )
    }

    /** The non-blank texts of a MessageStyle conversation, or null when there are none. */
    private fun messages(extras: Bundle): List<String>? {
        val messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return null
        return messages.mapNotNull { part ->
            val message = part as? Bundle
            // Entries that are not Bundles, or that have no text, are skipped.
            message?.getCharSequence("text")?.toString()
        }.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
    }

    /** The senders of a MessageStyle conversation's messages. */
    private fun messageSenders(extras: Bundle): List<String> =
        extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.mapNotNull { part ->
            senderOf(part as? Bundle ?: return@mapNotNull null)
        } ?: emptyList()

    /** The non-blank texts of the given sender's messages, or null when no message names a sender. */
    private fun bankMessages(extras: Bundle, sender: String): List<String>? {
        val messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
            ?.mapNotNull { it as? Bundle } ?: return null
        // When no message names a sender, the messages cannot be told apart by sender, so null is
        // returned rather than an empty list.
        if (messages.none { senderOf(it) != null }) return null
        return messages
            .filter { senderOf(it)?.trim()?.equals(sender, ignoreCase = true) == true }
            .mapNotNull { it.getCharSequence("text")?.toString() }
            .filter { it.isNotBlank() }
    }

    /** A message's sender, from its sender text or, on API 28+, its sender Person. */
    private fun senderOf(message: Bundle): String? =
        (message.getCharSequence("sender")
            ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The Person class only exists from API 28, so older versions fall back to null
                // here.
                message.getParcelable<Person>("sender_person")?.name
            } else null)?.toString()

    private fun lines(extras: Bundle): List<String>? =
        extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.map { it.toString() }?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }

    companion object {
        private const val TAG = "PaymentListener"

        @Volatile
        var connected = false
            private set
    }
}
