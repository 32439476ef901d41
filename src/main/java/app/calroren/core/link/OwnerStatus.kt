package app.calroren.core.link

import kotlinx.serialization.Serializable

/**
 * The owner phone's state, carried by its heartbeats: whether it can read bank notifications,
 * when it last saw one, and how often it checks in (see [CheckIn]).
 */
@Serializable
data class OwnerStatus(
    val notificationAccess: Boolean,
    val lastPaymentAt: Long,
    val checkInEveryMs: Long = CheckIn.DEFAULT_MS,
)
