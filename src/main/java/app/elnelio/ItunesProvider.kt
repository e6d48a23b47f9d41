/*
 * Serves movie pages by searching one genre term per page and shuffling that term's results; TV
 * pages are always empty.
 */
package app.elnelio

internal class ItunesProvider(private val genreTerms: List<String>) : EndlessProvider {
    override val name = "itunes"

    override fun fetchMoviePage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage? {
        if (genreTerms.isEmpty()) return ProviderPage(emptyList(), 0)

        // Each page cycles through the configured genre terms
        val index = (page - 1).coerceAtLeast(0) % genreTerms.size
        // A failed search returns null for the whole page.
        val items = ItunesApi.search(genreTerm = genreTerms[index]) ?: return null

        return ProviderPage(
            items = items.shuffled(),
            totalPages = genreTerms.size
        )
    }

    override fun fetchTvPage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage? {
        return ProviderPage(emptyList(), 0)
    }
}
