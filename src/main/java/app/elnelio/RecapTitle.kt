package app.elnelio

/** One title, as the recap counts it. */
data class RecapTitle(
    val id: String,
    val title: String,
    val year: Int,
    val mine: Int,
    val source: Double,
    val genres: List<String>,
    val at: Long,
    val type: String,
    val poster: String,
)
