/*
 * Requests only TV pages from TvmazeProvider, with null definition and cursor.nextPage.
 */
package app.elnelio

suspend fun fetchTvmazeBranchPage(provider: TvmazeProvider, profile: DeckProfile, cursor: PageCursor): ProviderPage? = provider.fetchTvPage(profile, null, cursor.nextPage)
