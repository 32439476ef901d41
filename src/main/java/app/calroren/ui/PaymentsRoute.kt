/*
 * Shows today's payments under a summary card. rememberToday gives the day's range, and
 * graph.payments.between for that range is collected as lifecycle-aware state. The same collected
 * list feeds both the total and count in the card and a sorted list of rows. Only when
 * trustedUnlock is set does tapping a row set deleteTarget, which opens a confirm dialog that
 * deletes by id and then shows a snackbar.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.calroren.data.AppSettings
import app.calroren.data.PaymentEntity
import app.calroren.graph

import kotlinx.coroutines.launch

/**
 * Today's payments, newest first, under the day's total. The list is open without the PIN; only
 * a [trustedUnlock] may delete a payment from it.
 */
@Composable
fun PaymentsRoute(
    settings: AppSettings,
    trustedUnlock: Boolean,
    onBack: () -> Unit,
    titleOverride: String? = null,
) {
    val graph = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Like Home, the range moves on to the next day while this screen stays composed.
    val day = rememberToday()
    // Keyed on day, so a new query is built when the range moves to the next day. Until the first
    // emission the list is empty, so the card reads "0 payments".
    val payments by remember(day) { graph.payments.between(day.first, day.second) }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Newest first by time; payments stamped the same instant keep the later row on top.
    val rows = remember(payments) {
        // Two payments with the same timestamp fall back to PaymentIdComparator, reversed, so the
        // one it orders later comes first.
        payments.sortedWith(compareByDescending<PaymentEntity> { it.timestamp }.then(PaymentIdComparator().reversed()))
            .map { it.toRow() }
    }
    // The row waiting for confirmation; null means no dialog is shown.
    var deleteTarget by remember { mutableStateOf<PaymentRow?>(null) }

    Page {
        TopBar(titleOverride ?: "Payments", onBack)
        SectionCard(contentPadding = PaddingValues(20.dp)) {
            Text("Received today", style = MaterialTheme.typography.bodyMedium)
            Text(totalText(payments), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(vertical = 2.dp))
            // A size of 1 gives "1 payment", and 0 or 2 give "0 payments" or "2 payments".
            Text(
                if (payments.size == 1) "1 payment" else "${payments.size} payments",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (rows.isEmpty()) {
            Hint("No payments yet today.", Modifier.padding(horizontal = 4.dp))
        } else {
            // A null click handler leaves the rows without a delete action when the unlock is not
            // trusted.
            PaymentList(rows = rows, onClick = if (trustedUnlock) ({ row -> deleteTarget = row }) else null)
        }
    }

    deleteTarget?.let { row ->
        ConfirmDialog(
            title = "Delete this payment?",
            body = "${row.amount} · ${row.title} is removed from this list and from today's total.",
            confirmText = "Delete",
            onConfirm = {
                scope.launch {
                    // Runs in the composition's scope, so leaving the screen cancels it. The
                    // snackbar shows only after delete returns.
                    graph.payments.delete(row.id)
                    snackbar.showSnackbar("Payment deleted")
                }
            },
            onDismiss = { deleteTarget = null },
        )
    }
}
