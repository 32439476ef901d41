package app.calroren.ui

import android.content.Context

import app.calroren.AppGraph
import app.calroren.core.link.OwnerStatus
import app.calroren.data.Role
import app.calroren.service.Health

import kotlinx.coroutines.flow.first

/** Owner side after a counter was scanned: sends the counter this shop's status, then everything
 *  it displays. */
internal suspend fun pairCounterScan(graph: AppGraph, context: Context, counterId: String) {
    // Scanning a counter turns a Standalone install into the Owner.
    graph.settings.update { current ->
        if (current.role == Role.STANDALONE) current.copy(role = Role.OWNER, roleChosen = true) else current
    }
    // first() takes one snapshot of the stored status rather than keeping a collector open.
    val status = graph.settings.status.first()
    // The status heartbeat is sent before the display contents, so the counter gets this shop's
    // state first.
    graph.link.sendHeartbeatTo(
        counterId,
        OwnerStatus(
            notificationAccess = Health.hasNotificationAccess(context),
            lastPaymentAt = status.lastBankNotificationAt,
            checkInEveryMs = graph.settings.current().checkInEveryMs,
        ),
    )
    graph.link.sendDisplayEverything(counterId)
}
