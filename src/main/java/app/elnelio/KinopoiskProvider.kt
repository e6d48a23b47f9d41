/*
 * Pages through two Kinopoisk collections: movie pages come from TOP_POPULAR_ALL and TV pages from
 * TOP_250_TV_SHOWS, both built from the constructor key. profile and well are ignored.
 */
package app.elnelio

/**
 * Кинопоиск коллекции через gateway /api/v2.2/films/collections: фильмы — TOP_POPULAR_ALL,
 * сериалы — TOP_250_TV_SHOWS.
 */
class KinopoiskProvider(private val key: String) : EndlessProvider {
    override val name: String = "kinopoisk"
    override fun fetchMoviePage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage? =
        KinopoiskApi.fetchCollectionPagePaged(key, "TOP_POPULAR_ALL", page)
    override fun fetchTvPage(profile: DeckProfile, well: WellDef?, page: Int): ProviderPage? =
        KinopoiskApi.fetchCollectionPagePaged(key, "TOP_250_TV_SHOWS", page)
}
