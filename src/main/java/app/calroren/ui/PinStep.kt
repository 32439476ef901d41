/*
 * Defines one enum of three steps, with ordinals CURRENT 0, NEW 1 and REPEAT 2.
 */
package app.calroren.ui

enum class PinStep { CURRENT, NEW, REPEAT }
