/*
 * Click handler that moves the setup wizard on from the given step by passing its fields to
 * setupWizardNext.
 */
package app.calroren.ui

import androidx.compose.runtime.MutableIntState

internal class SetupWizardNextAction(val stepIndex: Int, val steps: List<Step>, val indexState: MutableIntState) : () -> Unit {
  override fun invoke() {
    setupWizardNext(stepIndex, steps, indexState)
  }
}
