package app.elnelio

/**
 * Loads one decade page from TMDB for the decade hopper, passing the profile's language,
 * genre, taste and exclude filters along with the request.
 */
internal fun AppState.smartDecadeHopperPage(movie: Boolean, decade: Int, page: Int, profile: DeckProfile): ProviderPage? =
    Api.tmdbDecadePage(
        prefs.tmdbKey,
        if (movie) MediaType.MOVIE else MediaType.SERIES,
        decade,
        page,
        profile.langFilter,
        profile.genreKeys,
        profile.tasteWithGenreKeys,
        profile.tasteWithoutGenreKeys,
        profile.excludeGenreKeys
    )
