/*
 * Defines shared brand colors as opaque ARGB values: a teal range, a blue and a danger red.
 */
package app.calroren.ui

import androidx.compose.ui.graphics.Color

object Brand {
    val Teal = Color(0xFF0D9488)
    val TealDark = Color(0xFF0F766E)
    val TealDeep = Color(0xFF115E59)
    val TealSoft = Color(0xFFE6F6F4)
    val PayMvBlue = Color(0xFF2B5BA0)
    val Danger = Color(0xFFDC2626)
}
