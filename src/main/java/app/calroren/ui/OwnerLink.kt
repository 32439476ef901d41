package app.calroren.ui

/** The state of a paired link, as shown to the owner. */
data class OwnerLink(
    val paired: Boolean,
    val ok: Boolean,
    val title: String,
    val detail: String,
    /** Label/value pairs shown with the link. */
    val facts: List<Pair<String, String>> = emptyList(),
)
