package app.calroren.ui

import androidx.compose.runtime.Composable
import app.calroren.data.AppSettings

/**
 * Holds every argument CounterStaff needs, so it can be called later with no parameters; invoke
 * passes each one through by name, unchanged.
 */
internal class CounterStaffLambda5(
    private val settings: AppSettings,
    private val enabled: Boolean,
    private val title: String,
    private val onOpen: (CounterDest) -> Unit,
    private val onRetry: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onSave: () -> Unit,
    private val subtitle: String,
    private val highlighted: Boolean
) {
    @Composable
    operator fun invoke() {
        CounterStaff(
            settings = settings,
            enabled = enabled,
            title = title,
            onOpen = onOpen,
            onRetry = onRetry,
            onDismiss = onDismiss,
            onSave = onSave,
            subtitle = subtitle,
            highlighted = highlighted,
        )
    }
}
