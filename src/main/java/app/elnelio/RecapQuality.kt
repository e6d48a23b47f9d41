package app.elnelio

/** How own ratings compare with source ratings. */
data class RecapQuality(
    val compared: Int = 0,
    val stricter: Int = 0,
    val kinder: Int = 0,
    val equal: Int = 0,
    val avgDiff: Double = 0.0,
)
