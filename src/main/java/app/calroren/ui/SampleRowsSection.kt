/*
 * Draws each sample as a SampleRow inside the card's column, with a divider between neighbouring
 * rows.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.calroren.data.SampleEntity

internal class SampleRowsSection(
    private val samples: State<List<SampleEntity>>,
) {
  @Composable operator fun invoke(columnScope: ColumnScope, composer: Composer = currentComposer, changed: Int = 0) {
    if ((changed and 0x11) == 16 && composer.skipping)
        {
          composer.skipToGroupEnd()
        }
    else
        {
          if (isTraceInProgress()) {
            traceEventStart(
                -1301108150, changed, -1, "app.calroren.ui.DiagnosticsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DiagnosticsScreen.kt:174)")
          }
          // Rows follow list order and carry no keys, and this read makes any change to the list
          // rerun the section.
          samples.value.forEachIndexed { i, sample ->
            if (i > 0)
                {
                  RowDivider()
                }
            SampleRow(sample)
          }
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
  }
}
