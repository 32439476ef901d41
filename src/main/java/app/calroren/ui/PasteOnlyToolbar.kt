package app.calroren.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/**
 * Wraps the platform text toolbar and offers only Paste; copy, cut and select-all are left out.
 * The menu is hidden when there is nothing to paste. Everything else delegates to the platform toolbar.
 */
private class PasteOnlyToolbar(private val platform: TextToolbar) : TextToolbar {
    override val status: TextToolbarStatus get() = platform.status
    override fun hide() = platform.hide()

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // A null paste callback means there is nothing to paste, so the menu is hidden. The other
        // callbacks are passed as null to drop those items.
        if (onPasteRequested == null) platform.hide()
        else platform.showMenu(rect, null, onPasteRequested, null, null)
    }
}
