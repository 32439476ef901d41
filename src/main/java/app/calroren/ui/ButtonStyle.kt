/*
 * Lists the four visual styles a button can take.
 */
package app.calroren.ui

enum class ButtonStyle { Primary, Secondary, Quiet, Destructive }
