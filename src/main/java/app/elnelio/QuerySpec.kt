/*
 * Holds a user's filter and sort choices for titles and applies them in three ways: admits checks
 * a loaded TitleItem locally, comparator orders the admitted items, and discoverParams turns the
 * same fields into query pairs for a remote discover request. Zero, empty sets and "ALL" mean no
 * constraint throughout. Genre sets must hold keys in the form Recommender.canonicalGenreKey
 * returns, since title genres are compared only after passing through it.
 */
package app.elnelio

data class QuerySpec(
    val type: String = "ALL",              // ALL / MOVIE / SERIES
    val includeGenres: Set<String> = emptySet(),
    val excludeGenres: Set<String> = emptySet(),
    val mood: String = "ANY",
    val context: String = "AUTO",
    val yearFrom: Int = 0,
    val yearTo: Int = 0,
    val ratingMin: Double = 0.0,
    val votesMin: Int = 0,
    val runtimeMin: Int = 0,
    val runtimeMax: Int = 0,
    val langs: Set<String> = emptySet(),
    val sort: SortMode = SortMode.BALANCED,
    val ratingVsPop: Float = 0.5f,
    val hitsVsRare: Float = 0.5f
) {
    // Строки с разделителями-запятыми раскатываются в набор кодов языков:
    // пробелы обрезаются, регистр приводится к нижнему, пустые отбрасываются.
    val langCodes: Set<String> get() =
        langs.flatMap { it.split(",") }.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    /**
     * A zero bound is open, so yearFrom 2000 with yearTo 0 means 2000 onward.
     */
    val hasYearWindow: Boolean get() = yearFrom > 0 || yearTo > 0
    val hasRuntimeWindow: Boolean get() = runtimeMin > 0 || runtimeMax > 0

    fun admits(t: TitleItem): Boolean {
        if (type != "ALL" &&
            !(type == "MOVIE" && t.type == MediaType.MOVIE) &&
            !(type == "SERIES" && t.type == MediaType.SERIES)) return false

        // Жанры тайтла сравниваются с фильтром по каноническому ключу.
        if (includeGenres.isNotEmpty()) {
            // When include genres are set, a title with no genres is rejected.
            if (t.genres.isEmpty() || t.genres.none { Recommender.canonicalGenreKey(it) in includeGenres }) return false
        }

        if (excludeGenres.isNotEmpty() &&
            t.genres.any { Recommender.canonicalGenreKey(it) in excludeGenres }) return false

        if (hasYearWindow) {
            // При заданном диапазоне лет тайтлы без известного года отсеиваются.
            if (t.year <= 0) return false
            if (yearFrom > 0 && t.year < yearFrom) return false
            if (yearTo > 0 && t.year > yearTo) return false
        }

        // The 0.0001 margin lets a stored 6.99995 pass a minimum of 7.0. A title with unknown
        // rating (0 or less) fails whenever a minimum is set.
        if (ratingMin > 0.0 && (t.rating <= 0.0 || t.rating + 0.0001 < ratingMin)) return false

        // Series and titles with unknown runtime (0) skip the runtime window and pass it.
        if (hasRuntimeWindow && t.type != MediaType.SERIES && t.runtimeMin > 0) {
            if (runtimeMin > 0 && t.runtimeMin < runtimeMin) return false
            if (runtimeMax > 0 && t.runtimeMin > runtimeMax) return false
        }

        // Язык проверяется по оригинальному языку тайтла.
        if (langCodes.isNotEmpty()) {
            if (!langAdmits(langCodes, t.origLang)) return false
        }
        return true
    }

    // Для BALANCED порядок не задаётся.
    fun comparator(): Comparator<TitleItem>? = when (sort) {
        SortMode.RATING -> compareByDescending { it.rating }
        SortMode.HITS -> compareByDescending { it.popularity }
        // New titles come first, then each group is ordered by year, newest first.
        SortMode.FRESH -> compareByDescending<TitleItem> { if (it.isNew) 1 else 0 }.thenByDescending { it.year }
        SortMode.RARE -> compareBy { it.popularity }
        SortMode.BALANCED -> null
    }

    /**
     * Only kind "movie" gets runtime pairs and only "tv" gets air-date sorting. Any other kind is
     * treated as a movie for sorting.
     */
    fun discoverParams(kind: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        if (ratingMin > 0.0) out += "vote_average.gte" to ratingFormat(ratingMin)
        if (votesMin > 0) out += "vote_count.gte" to votesMin.toString()
        if (runtimeMin > 0 && kind == "movie") out += "with_runtime.gte" to runtimeMin.toString()
        if (runtimeMax > 0 && kind == "movie") out += "with_runtime.lte" to runtimeMax.toString()
        if (hasYearWindow) out.addAll(eraDateParams(kind == "tv", yearFrom, yearTo))
        val sortBy = when (sort) {
            SortMode.RATING -> "vote_average.desc"
            SortMode.FRESH -> if (kind == "tv") "first_air_date.desc" else "primary_release_date.desc"
            SortMode.RARE -> "popularity.asc" // редкие = непопулярные
            else -> "popularity.desc"
        }
        // sort_by is always sent, so BALANCED and HITS both ask for popularity.desc.
        out += "sort_by" to sortBy
        return out
    }
}
