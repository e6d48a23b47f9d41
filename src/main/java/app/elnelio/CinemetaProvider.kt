/*
 * Serves pages of one kind, "movie" or "series", by mapping each flat page number to a genre and
 * skip offset before calling Api.cinemetaPage.
 */
package app.elnelio

/** Provider backed by Cinemeta genre catalogs; pages are addressed via the cinemetaSlot grid. */
class CinemetaProvider(private val genres: List<String>, private val kind: String) : EndlessProvider {
    override val name = "cinemeta"
    /**
     * Passed as the total to every page fetch.
     */
    val totalPages = genres.size * CINEMETA_PAGES_PER_GENRE

    private fun pageFor(page: Int): ProviderPage? {
        // When cinemetaSlot gives no slot for this page, the fetch returns null rather than an
        // empty page.
        val (genreIdx, skip) = cinemetaSlot(page, genres.size) ?: return null
        return Api.cinemetaPage(kind, genres[genreIdx], skip, totalPages)
    }

    override fun fetchMoviePage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage? =
        if (kind == "movie") pageFor(page) else ProviderPage(emptyList(), 0)

    override fun fetchTvPage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage? =
        if (kind == "series") pageFor(page) else ProviderPage(emptyList(), 0)
}
