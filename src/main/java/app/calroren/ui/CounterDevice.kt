/*
 * Immutable record of a device's id, name, tone and detail text.
 */
package app.calroren.ui

data class CounterDevice(
    val id: String,
    val name: String,
    val tone: Tone,
    val detail: String,
)
