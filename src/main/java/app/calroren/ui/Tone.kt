/*
 * Declares four tones: Ok, Warning, Error and Neutral.
 */
package app.calroren.ui

enum class Tone { Ok, Warning, Error, Neutral }
