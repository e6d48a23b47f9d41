/*
 * Records a verdict on a title id; its time defaults to the construction moment, in milliseconds.
 */
package app.elnelio

data class Verdict(
    val titleId: String,
    val kind: VerdictKind,
    val myRating: Int = 0,
    val at: Long = System.currentTimeMillis(),
    val pinned: Boolean = false,
)
