/*
 * One titled scale between two end labels, with a value and a note.
 */
package app.elnelio

data class TasteAxis(
    val title: String,
    val leftLabel: String,
    val rightLabel: String,
    val value: Float,
    val note: String
)
