/*
 * Puts every sample row into one section card that forms a single lazy-list item, and hands the
 * samples state down to SampleRowsSection without reading it.
 */
package app.calroren.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.calroren.data.SampleEntity

internal class SampleRowsItem(
    private val samples: State<List<SampleEntity>>,
) {
  @Composable operator fun invoke(itemScope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
    // Skipping happens only when bit 4 of changed is set, bit 0 is clear and the composer is
    // skipping, for example 16 and 0x11 gives 16; the default 0 never skips.
    if ((changed and 0x11) == 16 && composer.skipping)
        {
          composer.skipToGroupEnd()
        }
    else
        {
          if (isTraceInProgress()) {
            traceEventStart(
                -2033513484, changed, -1, "app.calroren.ui.DiagnosticsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DiagnosticsScreen.kt:173)")
          }
          // The card body reads the samples itself, so it reruns only through its own state
          // reads.
          SectionCard(
              content = { SampleRowsSection(samples)(this) },
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
  }
}
