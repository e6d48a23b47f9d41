/*
 * Pairs an ARGB colour value for a status dot with its text label.
 */
package app.elnelio

internal data class KeyStatusUi(val dotArgb: Long, val label: String)
