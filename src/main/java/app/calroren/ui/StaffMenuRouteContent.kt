package app.calroren.ui

import androidx.compose.runtime.Composable
import app.calroren.data.AppSettings

/**
 * Holds the arguments of the counter staff screen, so it can be called later with no parameters;
 * invoke passes the ones [StaffMenuRoute] takes (settings, onOpen) through by name, unchanged.
 * No composable takes the other fields.
 */
internal class StaffMenuRouteContent(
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
        StaffMenuRoute(
            settings = settings,
            onOpen = onOpen,
        )
    }
}
