package app.calroren.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em

import app.calroren.R

// ===== Thaana script =====

/** Faruma font family used for Thaana text runs. */
val Faruma = FontFamily(Font(R.font.faruma))

/** Font size of Faruma runs, in em. */
private val FarumaScale = 1.45.em

/** Thaana block U+0780-U+07BF. */
private fun isThaana(c: Char): Boolean = c in '\u0780'..'\u07BF'

/**
 * Script-aware text: Thaana runs render in [Faruma] at [FarumaScale]; everything else passes
 * through untouched. A space continues a Thaana run only when another Thaana letter follows.
 */
fun thaana(text: String): AnnotatedString = buildAnnotatedString {
    var index = 0
    // Each pass takes at least one char, so the loop ends; empty text gives an empty string.
    while (index < text.length) {
        val inThaana = isThaana(text[index])
        var end = index + 1
        while (end < text.length) {
            val next = text[end]
            // A space joins a Thaana run only when a Thaana letter follows. For "ދ ދ x" the runs
            // are "ދ ދ" in Faruma and " x" plain.
            val nextThaana = isThaana(next) ||
                inThaana && next == ' ' && end + 1 < text.length && isThaana(text[end + 1])
            if (nextThaana != inThaana) break
            end++
        }
        if (inThaana) withStyle(SpanStyle(fontSize = FarumaScale, fontFamily = Faruma)) {
            append(text.substring(index, end))
        } else {
            append(text.substring(index, end))
        }
        index = end
    }
}
