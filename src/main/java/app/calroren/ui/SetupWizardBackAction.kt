package app.calroren.ui

import androidx.compose.runtime.MutableIntState

internal class SetupWizardBackAction(
    private val i: Int,
    private val indexDelegate: MutableIntState,
) : () -> Unit {
    /**
     * Binds i and the index state so invoking this calls back with both.
     */
    override fun invoke() = setupWizardBack(i, indexDelegate)
}
