package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.calroren.data.SampleEntity

internal class SampleRowsItem(
    private val samples: State<List<SampleEntity>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
    if ((p3 and 0x11) == 16 && p2.skipping)
        {
          p2.skipToGroupEnd()
        }
    else
        {
          if (isTraceInProgress()) {
            traceEventStart(
                -2033513484, p3, -1, "app.calroren.ui.DiagnosticsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DiagnosticsScreen.kt:173)")
          }
          // Key -1301108150 matches the trace key inside SampleRowsSection; the remembered lambda
          // stays the same instance across recompositions, so the card body reruns only through
          // its own state reads.
          SectionCard(
              content = rememberComposableLambda(
                  -1301108150,
                  true,
                  SampleRowsSection(samples),
              ) as @Composable ColumnScope.() -> Unit,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
  }
}
