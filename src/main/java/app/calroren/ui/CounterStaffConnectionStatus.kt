/*
 * Draws one status line from the owner link's ok flag, title and detail, with null as the last
 * argument.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class CounterStaffConnectionStatus(private val link: OwnerLink) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        StatusLine(link.ok, link.title, link.detail, null)
    }
}
