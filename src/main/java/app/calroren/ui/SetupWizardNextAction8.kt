package app.calroren.ui

import androidx.compose.runtime.MutableIntState

/**
 * Click handler that hands its step, the step list and index state to setupWizardNext.
 */
internal class SetupWizardNextAction8(val stepIndex: Int, val steps: List<Step>, val indexDelegate: MutableIntState) : () -> Unit {
  override fun invoke() {
    setupWizardNext(stepIndex, steps, indexDelegate)
  }
}
