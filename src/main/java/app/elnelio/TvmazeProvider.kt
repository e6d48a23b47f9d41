/*
 * Implements EndlessProvider over TVmaze for series only; the profile and well are ignored on both
 * paths.
 */
package app.elnelio

/*
 * Провайдер: TVmaze.
 * Сериалы-only - fetchMoviePage возвращает пустую страницу.
 */
class TvmazeProvider : EndlessProvider {
    override val name = "tvmaze"

    override fun fetchMoviePage(
        profile: DeckProfile, well: WellDef?, page: Int
    ): ProviderPage = ProviderPage(emptyList(), 0)

    /**
     * Only the page number and TVMAZE_WELL_PAGES reach the request.
     */
    override fun fetchTvPage(
        profile: DeckProfile, well: WellDef?, page: Int
    ): ProviderPage? = Api.tvmazePage(page, TVMAZE_WELL_PAGES)
}
