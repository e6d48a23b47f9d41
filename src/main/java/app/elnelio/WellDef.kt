package app.elnelio

/**
 * Only key is required; minVoteCount 0 sets no vote floor.
 */
data class WellDef(
    val key: String,
    val endpoint: String? = null,
    val sortBy: String = "popularity.desc",
    /** Нижняя граница голосов для колодца. */
    val minVoteCount: Int = 0,
)
