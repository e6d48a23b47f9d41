package app.elnelio

/**
 * A source backend that fetches one well's pages for a deck.
 */
interface EndlessProvider {
    /** Human-readable backend name. */
    val name: String

    /** Fetch one movie page for [well]/[page], honoring the deck [profile]. */
    fun fetchMoviePage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage?

    /** Fetch one TV page for [well]/[page], honoring the deck [profile]. */
    fun fetchTvPage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage?
}
