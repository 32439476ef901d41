/*
 * Wraps the bank apps card as a lazy-list item, passing the settings through unchanged.
 */
package app.calroren.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.calroren.data.AppSettings

@Composable
internal fun LazyItemScope.DiagnosticsBankAppsItem(
    settings: AppSettings,
) {
    BankAppsCard(settings)
}
