/*
 * Turns a settings flow into a flow of roles.
 */
package app.calroren.link

import app.calroren.data.AppSettings
import app.calroren.data.Role
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReceiverRoleFlow(private val source: Flow<AppSettings>) : Flow<Role> {
    override suspend fun collect(collector: FlowCollector<Role>) {
        // Each collect call runs the source flow again, with its own wrapping collector.
        source.collect(ReceiverRoleCollector(collector))
    }
}
