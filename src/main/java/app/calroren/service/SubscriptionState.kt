package app.calroren.service

import app.calroren.core.link.RelayAccount
import app.calroren.core.link.Subscription
import app.calroren.core.link.SubscriptionLevel

import kotlinx.serialization.Serializable

/**
 * What [SubscriptionManager] knows of the subscription, kept across restarts.
 *
 * @param account the relay's last answer, or null when nothing is known.
 * @param host the host that answered.
 * @param checkedAt when a check last got an answer.
 * @param triedAt when a check was last tried, answered or not.
 * @param stopped announcing and sending to counters are stopped until the account works again.
 * @param lockedServer while stopped, the server (and [lockedToken]) that stopped it; only it can
 * lift the stop.
 * @param notifiedDay the day (ISO) the reminder was last shown, with its [notifiedTitle].
 */
@Serializable
data class SubscriptionState(
    val account: RelayAccount? = null,
    val host: String = "",
    val checkedAt: Long = 0L,
    val triedAt: Long = 0L,
    val stopped: Boolean = false,
    val lockedServer: String = "",
    val lockedToken: String = "",
    val notifiedDay: String = "",
    val notifiedTitle: String = "",
) {
    /** How the subscription stands, from [account]. */
    val level: SubscriptionLevel get() = Subscription.levelOf(account)

    /** What to tell the owner, with the account's renew contact; null when nothing. */
    val message: Subscription.Message? get() = Subscription.message(level, account?.contact.orEmpty())
}
