/*
 * Shows one tappable list row that asks the given UriHandler to open the faq anchor of the
 * supplied site address.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

/** Single tappable row linking out to the website’s Q&A section. */
@Composable
internal fun ColumnScope.SupportFirstMessageFaqRow(uri: UriHandler, site: String) {
    // runCatching swallows any failure from openUri, such as no app able to handle the link, so a
    // tap never crashes the screen.
    ListRow(
        title = "Questions and answers",
        subtitle = "On the EasyPOS website",
        leading = Icons.AutoMirrored.Filled.HelpOutline,
        onClick = { runCatching { uri.openUri("$site/#faq") } },
    )
}
