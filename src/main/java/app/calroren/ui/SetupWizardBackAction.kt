package app.calroren.ui

import androidx.compose.runtime.MutableIntState

/**
 * Click handler that hands this step's index and shared index state to setupWizardBack.
 */
internal class SetupWizardBackAction(
    private val stepIndex: Int,
    private val indexState: MutableIntState,
) : () -> Unit {
    /**
     * Binds stepIndex and the index state so invoking this calls back with both.
     */
    override fun invoke() = setupWizardBack(stepIndex, indexState)
}
