package app.elnelio

import java.util.Calendar
import kotlin.random.Random
import org.json.JSONObject

val CINEMETA_BASE_GENRES = listOf("Drama", "Comedy", "Thriller", "Action", "Adventure", "Romance", "Horror", "Crime", "Science Fiction", "Mystery")

val DORAMA_LANGS = setOf("ko", "ja", "zh")

fun isDorama(t: TitleItem): Boolean =
    t.type == MediaType.SERIES && t.origLang.lowercase() in DORAMA_LANGS

fun parseItunesItem(o: JSONObject): TitleItem? {
    if (o.optString("wrapperType") == "collection") return null
    // A missing kind is accepted; any kind other than feature-movie is dropped.
    if (o.optString("kind").isNotBlank() && o.optString("kind") != "feature-movie") return null
    val trackId = o.optInt("trackId", -1)
    if (trackId <= 0) return null
    val title = o.optString("trackName").trim()
    if (title.isBlank()) return null

    val genre = o.optString("primaryGenreName").trim()
    if (genre.isNotBlank() && itunesGenreIsAnimated(genre)) return null

    val desc = o.optString("longDescription").ifBlank { o.optString("shortDescription") }.trim()
    val poster = o.optString("artworkUrl100")
        .takeIf { it.isNotBlank() }
        ?.replace("100x100bb", "600x600bb")
    // Uses the first four characters of releaseDate, and 0 when they are not a number.
    val year = o.optString("releaseDate").take(4).toIntOrNull() ?: 0
    // Whole minutes, truncated: 5,400,000 ms gives 90.
    val runtime = (o.optLong("trackTimeMillis", 0L) / 60000L).toInt()
    // True for titles dated this calendar year or last; year 0 from an unreadable date is never
    // flagged.
    val maturityFlag = year >= Calendar.getInstance().get(Calendar.YEAR) - 1

    return TitleItem(
        id = "itunes:$trackId",
        type = MediaType.MOVIE,
        title = title,
        plot = desc,
        year = year,
        runtime = runtime,
        genres = itunesGenreToSource(genre),
        rating = 0.0,
        director = "",
        popularity = 0.0,
        poster = poster,
        sourceTag = "itunes",
        isMaturityFlag = maturityFlag,
    )
}

fun parseItunesResults(j: JSONObject): List<TitleItem> {
    val arr = j.optJSONArray("results") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            // Null entries and rejected items are skipped, and the rest keep their order.
            val item = parseItunesItem(arr.optJSONObject(i) ?: continue) ?: continue
            add(item)
        }
    }
}

/** Active Cinemeta genres: profile-derived, or base genres if nothing usable. */
fun cinemetaGenresForProfile(genreKeys: Set<String>): List<String> {
    if (genreKeys.isEmpty()) return CINEMETA_BASE_GENRES
    // Keys without a Cinemeta term are dropped; if none remain, the base list is used.
    val terms = genreKeys.mapNotNull { k ->
        CINEMETA_GENRE_TERMS[k]
    }.distinct()
    return if (terms.isEmpty()) CINEMETA_BASE_GENRES else terms
}

/** Maps a paging slot to a (genreIndex, skip) pair; null when there are no genres. */
fun cinemetaSlot(page: Int, genreCount: Int): Pair<Int, Int>? {
    if (genreCount <= 0) return null
    // Pages at or below 1 all map to slot 0.
    val slot = (page - 1).coerceAtLeast(0)
    // Each genre owns six consecutive slots of 50 items before the cycle wraps; page 8 with 3
    // genres gives slot 7, genreIndex 1, skip 50.
    val genreIndex = (slot % (genreCount * 6)) / 6
    val skip = (slot % 6) * 50
    return genreIndex to skip
}

/** Neighbor genre keys for [selected], excluding the selected keys themselves. */
fun neighborGenreKeys(selected: Set<String>): Set<String> =
    selected.flatMap { GENRE_NEIGHBORS[it].orEmpty() }.toSet() - selected

/** Chip-format display label for a genre key ("sci-fi" -> "Sci-fi"). */
fun genreDisplayFromKey(key: String): String =
    key.replaceFirstChar { it.uppercase() }

/** Neighbor genre chip labels; empty unless the primary deck is empty and the fallback deck has titles. */
fun similarBadgeGenres(selectedKeys: Set<String>, primaryDeckEmpty: Boolean, fallbackDeckSize: Int): List<String> {
    if (!primaryDeckEmpty || fallbackDeckSize <= 0) return emptyList()
    return neighborGenreKeys(selectedKeys).map(::genreDisplayFromKey).sorted()
}

fun interleaveTitles(a: List<TitleItem>, b: List<TitleItem>): List<TitleItem> =
    buildList(a.size + b.size) {
        var ai = 0
        var bi = 0
        // Items alternate starting with a, and the longer list's remainder is appended in order:
        // [a1,a2,a3] and [b1] give a1, b1, a2, a3.
        while (ai < a.size || bi < b.size) {
            if (ai < a.size) add(a[ai++])
            if (bi < b.size) add(b[bi++])
        }
    }

/**
 * A well may draw random pages when it has no fixed endpoint and its sort is not by date.
 */
fun isRandomPageWell(well: WellDef): Boolean =
    well.endpoint == null && !well.sortBy.contains("date")

/** Pick a not-yet-used 1-based page within the 20-page window, or null if exhausted. */
fun pickRandomDiscoverPage(totalPages: Int?, used: Set<Int>, random: Random): Int? {
    // A null totalPages assumes the full 20-page window; zero or fewer pages yields null.
    val windowEnd = minOf(20, totalPages ?: 20)
    if (windowEnd < 1) return null
    val candidates = (1..windowEnd).filter { it !in used }
    if (candidates.isEmpty()) return null
    return candidates[random.nextInt(candidates.size)]
}

/** Lowercased genre name used as the taste-score key. */
fun tasteGenreKey(g: String): String = genreName(g).lowercase()

private fun tasteBump(map: MutableMap<String, Int>, key: String, delta: Int) {
    val k = key.trim()
    if (k.isEmpty() || delta == 0) return
    val next = (map[k] ?: 0) + delta
    // Zero scores are removed instead of stored, so applying a verdict with sign -1 after sign 1
    // restores the map.
    if (next == 0) map.remove(k) else map[k] = next
}

fun applyTasteGenres(v: TasteVector, item: TitleItem, kind: VerdictKind, sign: Int = 1) {
    val w = when (kind) {
        VerdictKind.WANT -> 3
        VerdictKind.WATCHED -> 1
        VerdictKind.SKIP -> -2
    }
    for (g in item.genres) tasteBump(v.genreScores, tasteGenreKey(g), sign * w)
}

fun applyTasteCredits(v: TasteVector, item: TitleItem, kind: VerdictKind, sign: Int = 1) {
    val (dw, tw) = when (kind) {
        VerdictKind.WANT -> 2 to 1
        // WATCHED leaves tags untouched, and SKIP leaves the director untouched.
        VerdictKind.WATCHED -> 1 to 0
        VerdictKind.SKIP -> 0 to -2
    }
    // tasteBump ignores blank names, so an item with no director changes nothing here.
    if (dw != 0) tasteBump(v.directorScores, item.director, sign * dw)
    if (tw != 0) for (t in item.tags) tasteBump(v.tagScores, t.trim().lowercase(), sign * tw)
}

/**
 * Pass sign -1 to reverse an earlier application for the same item and kind.
 */
fun applyTasteVerdict(v: TasteVector, item: TitleItem, kind: VerdictKind, sign: Int = 1) {
    applyTasteGenres(v, item, kind, sign)
    applyTasteCredits(v, item, kind, sign)
}

/** Top [n] genre keys (score desc, key asc on ties), no zero/negative scores. */
fun tasteTopGenres(v: TasteVector, n: Int = 3): List<String> =
    v.genreScores.entries
        .filter { it.value > 0 }
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(n)
        .map { it.key }

/** Worst [n] genre keys at or below [threshold] (score asc, key asc on ties). */
fun tasteWorstGenres(v: TasteVector, n: Int = 2, threshold: Int = -4): List<String> =
    v.genreScores.entries
        .filter { it.value <= threshold }
        .sortedWith(compareBy<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(n)
        .map { it.key }

/** (more-like keys, avoid keys): ranked only when no explicit chips are set; avoid never includes the chips. */
fun tasteDiscoverKeys(v: TasteVector, explicitKeys: Set<String>): Pair<Set<String>, Set<String>> {
    val more = if (explicitKeys.isEmpty()) tasteTopGenres(v, 3).toSet() else emptySet()
    // Explicit chips are never avoided, even when their score is at or below the threshold.
    val avoid = tasteWorstGenres(v, 2).toSet() - explicitKeys
    return more to avoid
}

/** A SKIP older than 30 days has decayed and no longer blocks. */
fun skipDecayed(v: Verdict, now: Long): Boolean =
    v.kind == VerdictKind.SKIP && now - v.at >= 30L * 24 * 60 * 60 * 1000

/**
 * A null verdict never blocks; only SKIP verdicts decay, so other kinds block indefinitely.
 */
fun verdictBlocks(v: Verdict?, now: Long): Boolean =
    v != null && !skipDecayed(v, now)

/** Pairs each verdict with its title from [byId], else from [snapshots]; verdicts with neither are dropped. */
fun shelfEntries(
    verdicts: Map<String, Verdict>,
    byId: Map<String, TitleItem>,
    snapshots: Map<String, TitleItem> = emptyMap(),
): List<Pair<TitleItem, Verdict>> =
    verdicts.values.mapNotNull { v -> (byId[v.titleId] ?: snapshots[v.titleId])?.let { it to v } }

fun shelfCount(entries: List<Pair<TitleItem, Verdict>>, kind: VerdictKind): Int =
    entries.count { it.second.kind == kind }
