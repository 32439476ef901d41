/*
 * Builds the diagnostics screen body as one lazy column, with 16dp side padding, 32dp bottom
 * padding and 12dp between items. The constructor holds every value the items need, and invoke
 * passes each one only to the item composables that use it. The three bank-app items appear only
 * when Edition.isCounter is false. The sample area ends in either a no-samples hint or one item
 * holding all rows, depending on whether the sample list is empty. The confirmClear flag is shared
 * with the screen so that the sample actions item can raise it.
 */
package app.calroren.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.calroren.AppGraph
import app.calroren.Edition
import app.calroren.data.AppSettings
import app.calroren.data.SampleEntity
import app.calroren.data.Status
import app.calroren.service.Health
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the diagnostics screen: a lazy list of status, tool and sample sections.
 */
internal class DiagnosticsScreenContent(
    private val onBack: () -> Unit,
    private val health: Health,
    private val settings: AppSettings,
    private val status: State<Status?>,
    private val context: Context,
    private val connectedAt: Long,
    private val scope: CoroutineScope,
    private val g: AppGraph,
    private val samples: State<List<SampleEntity>>,
    private val starts: Int,
    private val lastError: String?,
    private val confirmClear: MutableState<Boolean>,
) {
  @Composable operator fun invoke(composer: Composer = currentComposer, changed: Int = 0) {
    // The whole group is skipped only when the composer is skipping and the low two bits of
    // changed equal 2; with the default changed of 0 the body always runs.
    if ((changed and 3) == 2 && composer.skipping)
        {
          composer.skipToGroupEnd()
        }
    else
        {
          if (isTraceInProgress()) {
            traceEventStart(
                -1816289339, changed, -1, "app.calroren.ui.DiagnosticsScreen.<anonymous> (DiagnosticsScreen.kt:78)")
          }
          // Status bar padding keeps the first item below the status bar, so the content padding
          // adds no top space of its own.
          LazyColumn(
              modifier = Modifier.fillMaxSize()
                  .statusBarsPadding(),
              contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 32.dp),
              verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            // Items appear in call order: actions, header, status, edition-specific items, tools,
            // sample actions, then samples.
            item(
                content = { DiagnosticsActions(onBack, health, settings, status, context, starts, lastError) },
            )
            item(
                content = { DiagnosticsHeader(health, context, connectedAt) },
            )
            item(
                content = { DiagnosticsStatusItem(status, starts, lastError) },
            )
            if (!Edition.isCounter)
                {
                  item(content = DiagnosticsScreenComposables.bankAppsTitle)
                  item(content = DiagnosticsScreenComposables.bankAppsHint)
                  item(
                      content = { DiagnosticsBankAppsItem(settings) },
                  )
                }
            item(
                content = { DiagnosticsRecordSamplesItem(settings, scope, g) },
            )
            item(
                content = { SamplesActionsItem(samples, context, confirmClear)(this) },
            )
            // Reading samples.value here ties this content to the sample list, so a change from
            // empty to non-empty or back reruns it and swaps the hint for the rows item.
            if (samples.value.isEmpty())
                {
                  item(content = DiagnosticsScreenComposables.noSamplesHint)
                }
            else
                {
                  item(
                      content = { SampleRowsItem(samples)(this) },
                  )
                }
          }
          // Closes the trace section opened above while tracing is active.
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
  }
}
