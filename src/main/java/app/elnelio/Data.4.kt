package app.elnelio

import java.net.URLEncoder
import kotlin.math.roundToInt
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

val DECADE_HOPPER_STARTS = listOf(1990, 2000, 2010)

val EXPANSION_STEP_ORDER = listOf(
    ExpansionStep.CROSSOVER,
    ExpansionStep.RECOMMENDATIONS,
    ExpansionStep.DECADE_HOPPER,
    ExpansionStep.SKIP_AMNESTY,
    ExpansionStep.IMDB_PACK
)

/**
 * Fires at most once per fill.
 */
fun expansionRecoShouldFire(
    buffer: Int,
    seedAvailable: Boolean,
    alreadyFiredThisFill: Boolean
): Boolean = smartExpansionShouldRun(buffer) && seedAvailable && !alreadyFiredThisFill

fun crossoverTargetBranch(typeFilter: String, ownBranchExhausted: Boolean): Boolean? =
    when {
        // Null means no crossover, either because the own branch still has titles or because the
        // deck is ALL.
        !ownBranchExhausted -> null
        typeFilter == "MOVIE" -> false
        typeFilter == "SERIES" -> true
        else -> null // ALL-колоды не кросс-овятся
    }

fun pickHopperDecade(random: Random): Int =
    DECADE_HOPPER_STARTS[random.nextInt(DECADE_HOPPER_STARTS.size)]

fun decadeDateRange(decadeStart: Int): Pair<String, String> =
    "$decadeStart-01-01" to "${decadeStart + 9}-12-31"

fun decadeDateParams(isTv: Boolean, decadeStart: Int): List<Pair<String, String>> {
    val (from, to) = decadeDateRange(decadeStart)
    val key = if (isTv) "first_air_date" else "primary_release_date"
    return listOf("$key.gte" to from, "$key.lte" to to)
}

/**
 * The upper bound is exclusive, so pages run from 1 to 10.
 */
fun pickHopperPage(random: Random): Int = random.nextInt(1, 11)

// Границы эр не совпадают с десятилетиями: «Эпоха VHS» целиком включает 1999-й.
fun eraStep(index: Int, currentYear: Int): EraStep =
    when (index.coerceIn(0, 4)) {
        0 -> EraStep("Золотой век", from = 0, to = 1979)
        1 -> EraStep("Эпоха VHS", from = 1980, to = 1999)
        2 -> EraStep("Нулевые", from = 2000, to = 2009)
        3 -> EraStep("Свежее", from = 2010, to = 2023)
        else -> EraStep("Премьеры", from = 2024, to = currentYear)
    }

/**
 * Maps a 0..1 slider onto five steps; 0.6 gives 2.4, which rounds to 2, and 0.625 gives 2.5, which
 * rounds to 3.
 */
fun eraStepIndexForValue(v: Float): Int = (v * 4).roundToInt().coerceIn(0, 4)

/**
 * This is the inverse of the index mapping above, so index 3 gives 0.75.
 */
fun eraStepValue(index: Int): Float = index.coerceIn(0, 4) / 4f

fun eraDateParams(isTv: Boolean, yearFrom: Int, yearTo: Int): List<Pair<String, String>> {
    val key = if (isTv) "first_air_date" else "primary_release_date"
    val out = ArrayList<Pair<String, String>>()
    // A year of 0 or less adds no bound, which leaves "Золотой век" open at the bottom; %04d keeps
    // four-digit dates.
    if (yearFrom > 0) out += "$key.gte" to "%04d-01-01".format(yearFrom)
    if (yearTo > 0) out += "$key.lte" to "%04d-12-31".format(yearTo)
    return out
}

/**
 * The oldest skips come first, up to count of them.
 */
fun amnestySkipIds(verdicts: Map<String, Verdict>, count: Int = 30): List<String> =
    verdicts.values
        .filter { it.kind == VerdictKind.SKIP }
        .sortedBy { it.at }
        .take(count)
        .map { it.titleId }

fun imdbPackCacheShouldDownload(fetchedAt: Long, now: Long): Boolean =
    !imdbPackCacheFresh(fetchedAt, now)

private val imdbPackIdPattern = Regex("^tt\\d+$")

private fun JSONObject.imdbPackWholeNumber(key: String): Long? {
    val value = opt(key) as? Number ?: return null
    val decimal = value.toDouble()
    // Rejects non-numbers, NaN, infinities and fractions, so 2.0 gives 2 while 2.5 gives null.
    return value.takeIf { decimal.isFinite() && decimal % 1.0 == 0.0 }?.toLong()
}

fun parseImdbPackEntry(o: JSONObject): ImdbPackEntry? {
    val id = (o.opt("id") as? String)?.trim()?.takeIf(imdbPackIdPattern::matches) ?: return null
    val title = (o.opt("t") as? String)?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val original = (o.opt("o") as? String)?.trim() ?: return null
    val year = o.imdbPackWholeNumber("y")?.takeIf { it in 1800..2100 }?.toInt() ?: return null
    val genres = (o.opt("g") as? String)?.split(',')
        ?.map(String::trim)?.filter(String::isNotBlank)?.distinct()?.takeIf { it.isNotEmpty() } ?: return null
    val rating = (o.opt("r") as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && it in 0.0..10.0 } ?: return null
    // Capping at Int.MAX_VALUE keeps the following toInt from wrapping.
    val votes = o.imdbPackWholeNumber("v")?.takeIf { it in 0..Integer.MAX_VALUE }?.toInt() ?: return null
    // Only exactly 0 or 1 is accepted; a missing or other "tv" value drops the whole entry.
    val isTv = when (o.imdbPackWholeNumber("tv")) {
        0L -> false
        1L -> true
        else -> return null
    }
    return ImdbPackEntry(id, title, original, year, genres, rating, votes, isTv)
}

fun parseImdbPack(arr: JSONArray?): List<ImdbPackEntry> {
    arr ?: return emptyList()
    val out = ArrayList<ImdbPackEntry>()
    val ids = HashSet<String>()
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        val entry = parseImdbPackEntry(obj) ?: continue
        // The first entry with a given imdbId wins; later duplicates are ignored.
        if (ids.add(entry.imdbId)) out += entry
    }
    return out
}

fun parseImdbPack(raw: String?): List<ImdbPackEntry> {
    if (raw.isNullOrBlank()) return emptyList()
    // Malformed JSON yields an empty pack instead of throwing.
    val array = try {
        JSONArray(raw)
    } catch (e: Exception) {
        return emptyList()
    }
    return parseImdbPack(array)
}

fun imdbPackGenreKeys(entry: ImdbPackEntry): Set<String> =
    entry.genres.map { genreName(it).lowercase() }.toSet()

/**
 * An empty key set applies no genre filter.
 */
fun imdbPackMatchesGenres(entry: ImdbPackEntry, genreKeys: Set<String>): Boolean =
    genreKeys.isEmpty() || imdbPackGenreKeys(entry).intersect(genreKeys).isNotEmpty()

fun imdbPackCandidates(
    entries: List<ImdbPackEntry>,
    profile: DeckProfile,
    excludeIds: Set<String> = emptySet()
): List<ImdbPackEntry> =
    entries
        .filter { entry ->
            entry.imdbId !in excludeIds &&
                (profile.typeFilter == "ALL" ||
                    (profile.typeFilter == "MOVIE" && !entry.isTv) ||
                    (profile.typeFilter == "SERIES" && entry.isTv)) &&
                imdbPackMatchesGenres(entry, profile.genreKeys) &&
                !isAnimated(entry.genres)
        }
        .sortedWith(
            compareByDescending<ImdbPackEntry> { it.votes }
                .thenByDescending { it.rating }
                .thenBy { it.imdbId }
        )

fun selectImdbPackBatch(
    entries: List<ImdbPackEntry>,
    profile: DeckProfile,
    excludeIds: Set<String> = emptySet(),
    random: Random,
    limit: Int = 40
): List<ImdbPackEntry> =
    if (limit <= 0) {
        emptyList()
    } else {
        imdbPackCandidates(entries, profile, excludeIds)
            .take(limit * 3)
            .shuffled(random)
            .take(limit)
    }

fun imdbPackReserveShouldRun(
    buffer: Int,
    hasTmdbKey: Boolean,
    candidateAvailable: Boolean
): Boolean = smartExpansionShouldRun(buffer) && hasTmdbKey && candidateAvailable

val ITUNES_BASE_GENRE_TERMS = listOf(
    "Action & Adventure", "Comedy", "Drama", "Thriller",
    "Horror", "Sci-Fi & Fantasy", "Romance", "Documentary"
)

fun itunesTermsForProfile(genreKeys: Set<String>): List<String> {
    if (genreKeys.isEmpty()) return ITUNES_BASE_GENRE_TERMS
    // Unknown keys are dropped; if none map, the base list is used so the search is never empty.
    val terms = genreKeys.mapNotNull { ITUNES_GENRE_TERMS[it] }.distinct()
    return terms.ifEmpty { ITUNES_BASE_GENRE_TERMS }
}

fun itunesSearchUrl(genreTerm: String, limit: Int): String =
    "https://itunes.apple.com/search" +
        "?media=movie&entity=movie&country=RU&lang=ru_ru" +
        "&attribute=genreTerm" +
        "&term=${URLEncoder.encode(genreTerm, "UTF-8")}" +
        "&limit=${limit.coerceIn(1, 200)}"

fun itunesGenreIsAnimated(genre: String): Boolean {
    val g = genre.trim().lowercase()
    if (g == "kids & family") return true
    if (g.contains("animation") || g == "anime") return true
    return isAnimatedNames(listOf(genre))
}

fun itunesGenreToSource(genre: String): List<String> = when (genre.trim()) {
    "Action & Adventure" -> listOf("Action", "Adventure")
    "Sci-Fi & Fantasy" -> listOf("Sci-Fi", "Fantasy")
    "Kids & Family" -> listOf("Family")
    "Musicals" -> listOf("Music")
    else -> listOf(genre.trim()).filter { it.isNotBlank() }
}
