/*
 * Describes a selectable bank with optional detail and replaces values.
 */
package app.calroren.ui

data class BankOption(val id: String, val name: String, val detail: String? = null, val replaces: String? = null)
