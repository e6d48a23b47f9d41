/*
 * Builds the page sources that feed the deck and pulls pages from them. deckProfileOf folds prefs,
 * the parsed request and taste into a DeckProfile. deckBranches uses that profile to make one
 * DeckBranch per source and title type. Each branch owns either a TMDB WellCursor or a plain
 * PageCursor. nextPage asks the cursor which page to load, fetches it on IO and reports back how
 * many titles were new. imdbPackEntries separately loads the IMDb pack with a cache fallback.
 */
package app.elnelio

import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Одна ветка источников колоды: колодцы TMDB ([wells]) или один курсор страниц ([cursor]). */
internal class DeckBranch(
    private val wells: WellCursor?,
    private val cursor: PageCursor?,
    private val fetch: suspend (WellDef?, PageCursor, Int) -> ProviderPage?,
) {
    /**
     * Requires at least one of wells and cursor to be non-null.
     */
    val exhausted: Boolean get() = wells?.exhausted ?: cursor!!.done

    /** Следующая страница (в IO); [added] — сколько её тайтлов новые, курсор считает сухие страницы. */
    suspend fun nextPage(random: Random, added: (List<TitleItem>) -> Int): List<TitleItem>? {
        // With wells, active() supplies the definition and its cursor. Without wells, the single
        // PageCursor is used with no definition. The result is null when no source is left.
        val (def, c) = wells?.active() ?: cursor?.takeIf { !it.done }?.let { null to it } ?: return null
        val randomPage = c.randomCandidate(random)
        // A random candidate page, when offered, replaces the sequential next page.
        val page = withContext(Dispatchers.IO) { fetch(def, c, randomPage ?: c.nextPage) }
        val items = page?.items.orEmpty()
        // The caller reports how many titles were new, which lets the cursor count dry pages. A
        // failed fetch counts as an empty page with unknown totalPages.
        val n = added(items)
        if (randomPage != null) c.noteRandomPage(randomPage, page?.totalPages, n) else c.notePage(page?.totalPages, n)
        return items
    }
}

/** Ветки под профиль: TMDB и Кинопоиск — с ключом; Cinemeta, iTunes (фильмы) и TVmaze (сериалы) — без ключа. */
internal fun deckBranches(profile: DeckProfile, tmdbKey: String, kpKey: String, movies: Boolean, series: Boolean): List<DeckBranch> =
    buildList {
        // true stands for movies and false for series. Movies come first; with neither selected
        // the list is empty.
        for (movie in listOfNotNull(true.takeIf { movies }, false.takeIf { series })) {
            if (tmdbKey.isNotBlank()) {
                val p = TmdbProvider(tmdbKey)
                // Well branches always pass a definition, hence def!!.
                add(DeckBranch(WellCursor(if (movie) TMDB_MOVIE_WELLS else TMDB_TV_WELLS), null) { def, _, page ->
                    fetchTmdbBranchPage(movie, p, profile, def!!, page)
                })
            }
            if (kpKey.isNotBlank()) {
                val p = KinopoiskProvider(kpKey)
                add(DeckBranch(null, PageCursor()) { _, c, _ -> fetchKinopoiskBranchPage(movie, p, profile, c) })
            }
            // Keyless sources are added for every selected type. With both types and both keys
            // this gives 4 + 4 = 8 branches, and with no keys 2 + 2 = 4.
            val cinemeta = CinemetaProvider(cinemetaGenresForProfile(profile.genreKeys), if (movie) "movie" else "series")
            add(DeckBranch(null, PageCursor()) { _, c, _ -> fetchCinemetaBranchPage(movie, cinemeta, profile, c) })
            if (movie) {
                val itunes = ItunesProvider(itunesTermsForProfile(profile.genreKeys))
                add(DeckBranch(null, PageCursor()) { _, c, _ -> fetchItunesBranchPage(itunes, profile, c) })
            } else {
                val tvmaze = TvmazeProvider()
                add(DeckBranch(null, PageCursor()) { _, c, _ -> fetchTvmazeBranchPage(tvmaze, profile, c) })
            }
        }
    }

/** Профиль запросов к источникам из критериев колоды (specFor) и вкуса (tasteDiscoverKeys). */
internal fun deckProfileOf(p: Prefs, parsed: ParsedRequest, taste: TasteVector): DeckProfile {
    val spec = specFor(p, parsed)
    val (with, without) = tasteDiscoverKeys(taste, spec.includeGenres)
    return DeckProfile(
        spec.type, parsed.langFilter, spec.includeGenres, with, without, spec.runtimeMin, spec.runtimeMax,
        spec.excludeGenres, spec.yearFrom, spec.yearTo, spec.ratingMin, spec.votesMin,
    )
}

/** Записи IMDb-пакета: свежий кэш Store, иначе загрузка (и новый кэш), при сбое загрузки — старый кэш. */
internal suspend fun AppState.imdbPackEntries(): List<ImdbPackEntry> = withContext(Dispatchers.IO) {
    val cached = store.loadImdbPackCache()
    // A fresh cache is parsed without touching the network.
    if (cached != null && !imdbPackCacheShouldDownload(cached.second, System.currentTimeMillis())) {
        return@withContext parseCachedPackEntries(cached)
    }
    val downloaded = fetchImdbPackArray()
    if (downloaded != null) {
        // The downloaded pack replaces the cache before it is parsed.
        saveImdbPackCache(this@imdbPackEntries, downloadedImdbPackRaw(downloaded))
        parseDownloadedImdbPack(downloaded)
    } else {
        // A failed download falls back to the stale cache, or to an empty list if no cache exists.
        cached?.let { parseStaleCachedPackEntries(it) }.orEmpty()
    }
}
