package app.elnelio

/** One period's headline numbers. */
data class RecapNumbers(
    val watched: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
    val rewatches: Int = 0,
    val want: Int = 0,
    val skipped: Int = 0,
    val movieMinutes: Int = 0,
    val hours: Double = 0.0,
    val sessions: Int = 0,
    val ratedCount: Int = 0,
    val avgRating: Double = 0.0,
    val watchRatePct: Int = 0,
)
