/*
 * Accepts settings values and forwards only each value's role to the wrapped role collector.
 */
package app.calroren.link

import app.calroren.data.AppSettings
import app.calroren.data.Role
import kotlinx.coroutines.flow.FlowCollector

class ReceiverRoleCollector(private val collector: FlowCollector<Role>) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Every settings value forwards its role, even when the role is unchanged.
        collector.emit(value.role)
    }
}
