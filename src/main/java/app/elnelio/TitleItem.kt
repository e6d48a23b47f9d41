/*
 * Holds one normalized movie or series record merged from several sources, plus a derived runtime
 * label for display. Most fields default to zero, empty or null, so a source fills only what it
 * knows.
 */
package app.elnelio

/*
 * Нормализованный тайтл.
 */
data class TitleItem(
    val id: String,
    val type: MediaType,
    val title: String,
    val originalTitle: String = "",
    val overview: String,
    val year: Int,
    val runtimeMin: Int = 0,
    val seasons: Int = 0,
    val genres: List<String> = emptyList(),
    val rating: Double = 0.0,
    val ratingSource: String = "",
    val popularity: Double = 0.0,
    val poster: String? = null,
    val trailerYt: String? = null,
    val source: String = "",
    val isNew: Boolean = false,
    val srcType: String = "",
    val tmdbId: Int = 0,
    val tmdbGenreIds: List<Int> = emptyList(),
    val kpId: Int = 0,
    val origLang: String = "",
    val director: String = "",
    val tags: List<String> = emptyList(),
    val dominantColor: Int? = null,
    // OMDb enrichment
    val omdbImdb: Double = 0.0,      // IMDB rating from OMDb
    val omdbRt: Int = 0,             // Rotten Tomatoes % from OMDb
    val omdbMc: Int = 0              // Metacritic score from OMDb
) {
    /**
     * Branches are tried in order: a series with seasons=3 and runtimeMin=45 gives "3 сез. · ~45
     * мин серия", and with runtimeMin=0 just "3 сез.".
     */
    val runtimeText: String get() = when {
        // TV series: show seasons + optional per-episode runtime if known
        type == MediaType.SERIES && seasons > 0 ->
            "$seasons сез." + (if (runtimeMin > 0) " · ~${runtimeMin} мин серия" else "")
        // Reached by movies and by series whose seasons is 0; runtimeMin=120 gives "120 мин".
        runtimeMin > 0 -> "$runtimeMin мин"
        // A series with neither seasons nor runtime gets a generic label, while such a movie gets
        // an empty string.
        type == MediaType.SERIES -> "Сериал"
        else -> ""
    }
}
