package app.calroren.ui

/**
 * An item on the Home screen. [onFix] runs the action when there is one.
 */
data class Issue(
    val label: String,
    val onFix: (() -> Unit)?,
    val tone: Tone = Tone.Error,
    val action: String = "Fix",
    val title: String? = null,
)
