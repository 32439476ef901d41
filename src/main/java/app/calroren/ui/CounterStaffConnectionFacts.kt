/*
 * Lists the owner link's facts as label-value rows, with a divider between neighbouring rows but
 * none before the first.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class CounterStaffConnectionFacts(private val link: OwnerLink) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        link.facts.forEachIndexed { i, (label, value) ->
            if (i > 0) RowDivider()
            FactRow(label, value)
        }
    }
}
