/*
 * Chooses movie or TV fetch from the Kinopoisk provider by flag, passing null definition and
 * cursor.nextPage.
 */
package app.elnelio

suspend fun fetchKinopoiskBranchPage(movie: Boolean, provider: KinopoiskProvider, profile: DeckProfile, cursor: PageCursor): ProviderPage? =
    if (movie) provider.fetchMoviePage(profile, null, cursor.nextPage) else provider.fetchTvPage(profile, null, cursor.nextPage)
