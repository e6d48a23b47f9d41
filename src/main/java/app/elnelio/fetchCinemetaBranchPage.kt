/*
 * Chooses movie or TV fetch from the Cinemeta provider by flag, passing null definition and
 * cursor.nextPage.
 */
package app.elnelio

suspend fun fetchCinemetaBranchPage(movie: Boolean, provider: CinemetaProvider, profile: DeckProfile, cursor: PageCursor): ProviderPage? =
    if (movie) provider.fetchMoviePage(profile, null, cursor.nextPage) else provider.fetchTvPage(profile, null, cursor.nextPage)
