/*
 * Shows the sample actions above the sample list: a Share button and a Clear button in one row,
 * then a privacy hint. Both buttons are disabled while the list is empty. Share turns the current
 * samples into plain text and opens the system chooser. Clear erases nothing itself and only sets
 * confirmClear to true.
 */
package app.calroren.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.calroren.data.SampleEntity

internal class SamplesActionsItem(
    private val samples: State<List<SampleEntity>>,
    private val context: Context,
    private val confirmClear: MutableState<Boolean>,
) {
  @Composable operator fun invoke(itemScope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
    // Uses the same skip rule as the other sample items: the body is skipped only when changed and
    // 0x11 equals 16 and the composer is skipping.
    if ((changed and 0x11) == 16 && composer.skipping)
        {
          composer.skipToGroupEnd()
        }
    else
        {
          if (isTraceInProgress()) {
            // Every start must be paired with the traceEventEnd below.
            traceEventStart(
                -2014072045, changed, -1, "app.calroren.ui.DiagnosticsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DiagnosticsScreen.kt:152)")
          }
          Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.CenterVertically,
          ) {
            AppButton(
                text = "Share samples",
                onClick = remember(samples, context) {
                  {
                    shareSamples(context, samples)
                  }
                },
                style = ButtonStyle.Secondary,
                icon = Icons.Filled.Share,
                enabled = samples.value.isNotEmpty(),
            )
            AppButton(
                text = "Clear",
                onClick = { confirmClear.value = true },
                style = ButtonStyle.Destructive,
                enabled = samples.value.isNotEmpty(),
            )
          }
          Hint(
              text = "Before sharing, check the samples for names and account numbers you don't want to send.",
              modifier = Modifier.padding(start = 4.dp, top = 4.dp),
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
  }

  // Sends all samples as plain text through the system share sheet.
  private fun shareSamples(context: Context, samples: State<List<SampleEntity>>) {
    // Each sample becomes a line with the time and package, a line with its text, and an arrow
    // line with the outcome; samples are joined by a blank line, so two samples have exactly one
    // empty line between them.
    val text = samples.value.joinToString("\n\n") {
      formatTime(it.timestamp) + " | " + it.packageName + "\n" + it.text + "\n\u2192 " + it.outcome
    }
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser, titled Share notification samples, lets the user pick the receiving app each
    // time.
    context.startActivity(Intent.createChooser(intent, "Share notification samples"))
  }
}
