/*
 * Derives the change, percent change and sign from one current and previous count on each read.
 */
package app.elnelio

import kotlin.math.roundToInt

/** One "vs the previous period" number. */
data class RecapDelta(val key: String, val label: String, val current: Int, val previous: Int) {
    val diff: Int get() = current - previous
    /**
     * Null when previous is zero or less; 15 against 10 gives 50.
     */
    val pct: Int? get() = if (previous <= 0) null else ((current - previous) * 100.0 / previous).roundToInt()
    /**
     * -1, 0 or 1 by the sign of diff.
     */
    val direction: Int get() = diff.compareTo(0)
}
