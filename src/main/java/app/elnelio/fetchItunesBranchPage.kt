/*
 * Requests only movie pages from ItunesProvider, with null definition and cursor.nextPage.
 */
package app.elnelio

internal suspend fun fetchItunesBranchPage(provider: ItunesProvider, profile: DeckProfile, cursor: PageCursor): ProviderPage? = provider.fetchMoviePage(profile, null, cursor.nextPage)
