/*
 * Draws one status line from the link in StaffMenuState, using its ok flag, title and detail, with
 * null as the last argument.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class StaffMenuStatus(private val state: StaffMenuState) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        StatusLine(state.link.ok, state.link.title, state.link.detail, null)
    }
}
