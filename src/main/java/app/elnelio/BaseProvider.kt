/*
 * Satisfies EndlessProvider without any data source, so both fetch methods ignore profile, well
 * and page and never return null.
 */
package app.elnelio

/** Provider that always returns empty pages. */
class BaseProvider : EndlessProvider {
    override val name = "base"

    override fun fetchMoviePage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage? =
        ProviderPage(emptyList(), 0)

    override fun fetchTvPage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage? =
        ProviderPage(emptyList(), 0)
}
