package app.calroren.core

/**
 * Default remark/narration label regexes; the remark text follows the matched label.
 */
val DEFAULT_REMARK_PATTERNS = listOf(
    // Labeled transfer remark ONLY: "Remarks:", "Remark -", "Narration:", "Note:", "Purpose -" etc.
    "(?i)\\b(?:remarks?|purpose|description|narration|note|message|details|memo)\\s*[:\\-]",
)
