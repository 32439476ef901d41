package app.calroren.ui

import androidx.compose.runtime.MutableIntState

/**
 * Click handler that hands this step's index and shared index state to setupWizardBack.
 */
internal class SetupWizardBackAction1(val stepIndex: Int, val indexDelegate: MutableIntState) : () -> Unit {
  override fun invoke() {
    setupWizardBack(stepIndex, indexDelegate)
  }
}
