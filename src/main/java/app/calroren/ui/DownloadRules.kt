package app.calroren.ui

import androidx.compose.runtime.MutableState

import app.calroren.AppGraph

/**
 * Saves `url` into the settings, then downloads rules from it and reports the new version or
 * the failure in `message`.
 */
internal suspend fun downloadRules(
    graph: AppGraph,
    message: MutableState<String?>,
    url: MutableState<String>,
) {
    message.value = null
    // The address is saved before downloading, so it stays in settings even when the download
    // fails.
    updateSettings(graph) { it.copy(rulesUrl = url.value) }
    graph.rules.download(url.value)
        .onSuccess { message.value = "Updated to version ${it.version}" }
        .onFailure { message.value = "Not updated: ${it.message}" }
}
