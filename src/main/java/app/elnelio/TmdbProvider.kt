/*
 * Implements EndlessProvider over TMDB with the stored key, turning a DeckProfile into query
 * filters for Api.tmdbWellPage. Movie and TV fetches share that one call and differ in media type,
 * fallback well and runtime bounds.
 */
package app.elnelio

/*
 * Провайдер: TMDB.
 */
class TmdbProvider(private val key: String) : EndlessProvider {
    override val name = "tmdb"

    override fun fetchMoviePage(
        profile: DeckProfile, well: WellDef?, page: Int
    ): ProviderPage? {
        // A null well falls back to the first movie well, so a request is always made.
        val w = well ?: TMDB_MOVIE_WELLS.first()
        // The filters are passed by position, so their order must match the parameters of
        // tmdbWellPage; a null page from Api is passed through to the caller.
        return Api.tmdbWellPage(
            key, MediaType.MOVIE, w, page, profile.langFilter,
            profile.genreKeys, profile.tasteWithGenreKeys,
            profile.tasteWithoutGenreKeys, profile.minRuntime,
            profile.maxRuntime, profile.excludeGenreKeys,
            profile.eraYearFrom, profile.eraYearTo,
            profile.ratingMin, profile.votesMin
        )
    }

    override fun fetchTvPage(
        profile: DeckProfile, well: WellDef?, page: Int
    ): ProviderPage? {
        // Same null-well fallback as for movies, taken from the TV well list.
        val w = well ?: TMDB_TV_WELLS.first()
        // Runtime bounds are left at their defaults for series
        return Api.tmdbWellPage(
            key, MediaType.SERIES, w, page, profile.langFilter,
            profile.genreKeys, profile.tasteWithGenreKeys,
            profile.tasteWithoutGenreKeys, excludeGenreKeys = profile.excludeGenreKeys,
            eraYearFrom = profile.eraYearFrom, eraYearTo = profile.eraYearTo,
            ratingMin = profile.ratingMin, votesMin = profile.votesMin
        )
    }
}
