/*
 * Renders a form for a shop name and an optional help phone, then joins through joinEasyPosRelay
 * in the given scope. All input, error and progress state lives in the MutableState holders passed
 * in, so the caller owns and observes it, and onJoined runs only when the join returns no error.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.calroren.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinRelayCardContent(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val onJoined: () -> Unit,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val phone: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Editing the name caps it at 60 characters and clears any earlier error.
            Field(
                value = name.value,
                onValueChange = { name.value = it.take(60); error.value = null },
                label = "Shop name",
            )
            // Keeps only digits, spaces, +, (, ) and -, then the first 20 characters; for example
            // "+1 (2a3)" becomes "+1 (23)".
            Field(
                value = phone.value,
                onValueChange = { s -> phone.value = s.filter { c -> c.isDigit() || c in "+ ()-" }.take(20) },
                label = "Phone for help (optional)",
                keyboard = KeyboardType.Phone,
            )
            Hint("Only so EasyPOS can help you if something goes wrong. Your counters and EasyPOS see the shop name.")
            AppButton(
                "Connect",
                onClick = {
                    busy.value = true
                    scope.launch {
                        // A null result means success, and any other string is shown as the error.
                        error.value = joinEasyPosRelay(graph, name.value, phone.value)
                        // busy is cleared before onJoined, so loading stops on both success and
                        // failure.
                        busy.value = false
                        if (error.value == null) onJoined()
                    }
                },
                loading = busy.value,
                enabled = name.value.isNotBlank(),
            )
        }
    }
}
