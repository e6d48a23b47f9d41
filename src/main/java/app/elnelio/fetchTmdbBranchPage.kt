/*
 * Chooses movie or TV fetch by flag, forwarding the WellDef and a plain page number, not a cursor.
 */
package app.elnelio

suspend fun fetchTmdbBranchPage(movie: Boolean, provider: TmdbProvider, profile: DeckProfile, def: WellDef, page: Int): ProviderPage? =
    if (movie) provider.fetchMoviePage(profile, def, page) else provider.fetchTvPage(profile, def, page)
