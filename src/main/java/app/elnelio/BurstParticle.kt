package app.elnelio

/** One burst particle: flight direction + travel, its size, color index, and whether it's a heart. */
data class BurstParticle(
    val angleDeg: Float,
    val distDp: Float,
    val sizeDp: Float,
    val colorIdx: Int,
    val heart: Boolean
)
