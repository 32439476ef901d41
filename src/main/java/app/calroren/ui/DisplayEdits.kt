/*
 * Holds edited welcome and greeting texts plus a flag for showing names.
 */
package app.calroren.ui

data class DisplayEdits(val welcome: String, val greeting: String, val showNames: Boolean)
