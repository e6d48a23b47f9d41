package app.elnelio

import java.util.LinkedHashSet
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

// Russian-text heuristic: both the title and the overview contain Cyrillic.
fun hasRu(t: TitleItem): Boolean =
    t.title.any { it in 'Ѐ'..'ӿ' } && t.overview.any { it in 'Ѐ'..'ӿ' }

// How much to "trust" an aggregate number by its source.
fun ratingTrust(source: String, ratingSource: String): Double = when {
    // ratingSource is checked before source, so an IMDb rating served through cinemeta still gets
    // 1.0. Matching ignores case.
    ratingSource.equals("IMDb", true) -> 1.0
    ratingSource.equals("TMDB", true) || ratingSource.equals("Kinopoisk", true) -> .92
    ratingSource.equals("TVMaze", true) -> .7
    ratingSource.equals("iTunes", true) || source.equals("cinemeta", true) || source.equals("itunes", true) -> .55
    else -> .8
}

// ── Multi-genre variety ──────────────────────────────────────────────────
// Variety is keyed off the PRIMARY (first non-blank) genre, and the deck is
// reordered so the same genre never stacks up.
fun primaryGenreOf(t: TitleItem): String =
    t.genres.firstOrNull { it.isNotBlank() }?.let { genreName(it).lowercase() } ?: ""

/**
 * Example with maxSameGenreRun = 2 and genres A A A B: at i = 2 run reaches 3, B at index 3 is
 * swapped in, giving A A B A.
 */
fun diversifyDeck(items: List<TitleItem>, maxSameGenreRun: Int = 2): List<TitleItem> {
    // Lists shorter than four are returned as the same instance, not a copy.
    if (items.size < 4) return items
    val pool = items.toMutableList()
    // out is the same list as pool, a copy of items, so swaps never touch the caller's list.
    val out = pool
    // Greedy: walk, and if the same primary genre would repeat more than
    // maxSameGenreRun times in a row, swap in a later item with a different
    // genre.
    var run = 1
    var i = 1
    while (i < out.size) {
        val g = primaryGenreOf(out[i])
        val prev = primaryGenreOf(out[i - 1])
        // A blank primary genre never extends a run, so titles without genres are never swapped
        // for variety.
        run = if (g.isNotEmpty() && g == prev) run + 1 else 1
        if (run > maxSameGenreRun) {
            // find a swap candidate further along with a different genre
            val swapAt = (i until out.size).firstOrNull { primaryGenreOf(out[it]) != prev }
            // The item at i shares prev's genre here, so a hit is always later; with no hit the
            // item stays and run keeps growing, so each later same-genre slot tries again.
            if (swapAt != null && swapAt > i) {
                val tmp = out[i]; out[i] = out[swapAt]; out[swapAt] = tmp
                // After the swap out[i] differs from prev, so the run restarts at 1.
                run = 1
            }
        }
        i++
    }
    return out
}

// ── Animation detection ─────────────────────────────────────────────────────
// Animated if the TMDB genre id 16 is present, srcType is "Animation", or a
// genre name says so.
fun isAnimatedNames(genres: List<String>): Boolean =
    genres.any { it.lowercase().trim() in animatedGenreNames || it.lowercase().contains("мульт") }

fun isAnimated(genres: List<String>, tmdbGenreIds: List<Int> = emptyList()): Boolean =
    tmdbGenreIds.contains(16) || isAnimatedNames(genres)

/**
 * Unlike the list overload, this one also checks srcType.
 */
fun isAnimated(t: TitleItem): Boolean =
    t.tmdbGenreIds.contains(16) || t.srcType.equals("Animation", true) || isAnimatedNames(t.genres)

// Genre translation.
val genreRu: Map<String, String> = mapOf(
    "Action" to "боевик", "Adventure" to "приключения", "Animation" to "анимация",
    "Comedy" to "комедия", "Crime" to "криминал", "Drama" to "драма",
    "Fantasy" to "фэнтези", "Sci-Fi" to "фантастика", "Thriller" to "триллер",
    "Horror" to "ужасы", "Mystery" to "детектив", "Romance" to "мелодрама",
    "Family" to "семейный", "Documentary" to "документальное", "War" to "военное",
    "Western" to "вестерн", "Biography" to "биография", "History" to "история",
)
/**
 * Lookup is case-sensitive on the English name; unknown genres pass through unchanged.
 */
fun genreName(g: String) = genreRu[g] ?: g

// Which poster stage to render. Pure function over (hasColor, hasThumb, hasFull)
// with the priority order FULL > THUMB > COLOR > SHIMMER.
fun posterStage(hasColor: Boolean, thumbReady: Boolean, fullReady: Boolean): PosterStage = when {
    // A ready full image wins even when the thumbnail is not ready.
    fullReady  -> PosterStage.FULL
    thumbReady -> PosterStage.THUMB
    hasColor   -> PosterStage.COLOR
    else       -> PosterStage.SHIMMER
}

// Title metadata as JSON, so a TitleItem can be stored and restored with all
// of its fields.
fun titleItemToJson(t: TitleItem): JSONObject = JSONObject().apply {
    put("id", t.id); put("type", t.type.name); put("title", t.title)
    put("originalTitle", t.originalTitle); put("overview", t.overview)
    put("year", t.year); put("runtimeMin", t.runtimeMin); put("seasons", t.seasons)
    put("genres", JSONArray(t.genres)); put("rating", t.rating)
    put("ratingSource", t.ratingSource); put("popularity", t.popularity)
    // Null is written as JSONObject.NULL so the reader's isNull check restores null; a blank
    // poster also reads back as null.
    put("poster", t.poster ?: JSONObject.NULL); put("trailerYt", t.trailerYt ?: JSONObject.NULL)
    put("source", t.source); put("isNew", t.isNew); put("srcType", t.srcType)
    put("tmdbId", t.tmdbId); put("tmdbGenreIds", JSONArray(t.tmdbGenreIds))
    put("kpId", t.kpId); put("origLang", t.origLang); put("director", t.director)
    put("tags", JSONArray(t.tags))
    put("dominantColor", t.dominantColor ?: JSONObject.NULL)
    put("omdbImdb", t.omdbImdb); put("omdbRt", t.omdbRt); put("omdbMc", t.omdbMc)
}
/**
 * Throws JSONException when "id" is missing; every other field falls back to a default.
 */
fun titleItemFromJson(o: JSONObject): TitleItem {
    // Keeps blank and repeated entries, unlike stringSetOf.
    fun arr(name: String) = o.optJSONArray(name)
        ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
    return TitleItem(
        id = o.getString("id"),
        type = if (o.optString("type") == "SERIES") MediaType.SERIES else MediaType.MOVIE,
        title = o.optString("title"), originalTitle = o.optString("originalTitle"),
        overview = o.optString("overview"), year = o.optInt("year"),
        runtimeMin = o.optInt("runtimeMin"), seasons = o.optInt("seasons"),
        genres = arr("genres"), rating = o.optDouble("rating", 0.0),
        ratingSource = o.optString("ratingSource"), popularity = o.optDouble("popularity", 0.0),
        poster = if (o.isNull("poster")) null else o.optString("poster").takeIf { it.isNotBlank() },
        trailerYt = if (o.isNull("trailerYt")) null else o.optString("trailerYt").takeIf { it.isNotBlank() },
        source = o.optString("source"), isNew = o.optBoolean("isNew"),
        srcType = o.optString("srcType"), tmdbId = o.optInt("tmdbId"),
        tmdbGenreIds = (o.optJSONArray("tmdbGenreIds")
            ?.let { a -> (0 until a.length()).map { a.optInt(it) } }) ?: emptyList(),
        kpId = o.optInt("kpId"), origLang = o.optString("origLang"),
        director = o.optString("director"),
        tags = arr("tags"),
        dominantColor = if (o.isNull("dominantColor")) null else o.optInt("dominantColor"),
        omdbImdb = o.optDouble("omdbImdb", 0.0),
        omdbRt = o.optInt("omdbRt"), omdbMc = o.optInt("omdbMc"),
    )
}

// Full wizard state as JSON, presets included (each stored without nested
// presets).
fun prefsToJson(prefs: Prefs): JSONObject = JSONObject().apply {
    put("typeFilter", prefs.typeFilter)
    put("genres", JSONArray(prefs.genres.toList()))
    put("mood", prefs.mood); put("context", prefs.context)
    put("autoContext", prefs.autoContext); put("freeText", prefs.freeText)
    // Floats are widened to Double and narrowed back with toFloat on read.
    put("era", prefs.era.toDouble()); put("eraSet", prefs.eraSet)
    put("ratingVsPop", prefs.ratingVsPop.toDouble())
    put("hitsVsRare", prefs.hitsVsRare.toDouble())
    put("ratingMin", prefs.ratingMin.toDouble()); put("runtimeMax", prefs.runtimeMax)
    put("yearFrom", prefs.yearFrom); put("yearTo", prefs.yearTo)
    put("langs", JSONArray(prefs.langs.toList()))
    put("excludeGenres", JSONArray(prefs.excludeGenres.toList()))
    put("hideWatched", prefs.hideWatched); put("nightMode", prefs.nightMode)
    put("tmdbKey", prefs.tmdbKey)
    put("updateFeedUrl", prefs.updateFeedUrl)
    put("updateLastCheckMs", prefs.updateLastCheckMs)
    put("matchDeviceId", prefs.matchDeviceId)
    // Each preset is written with an empty presets list, so nesting never goes past one level.
    put("presets", JSONArray().also { arr -> prefs.presets.forEach { pr ->
        arr.put(JSONObject().put("id", pr.id).put("name", pr.name).put("emoji", pr.emoji)
            .put("prefs", prefsToJson(pr.prefs.copy(presets = emptyList()))))
    } })
}

/**
 * Drops blank entries and duplicates and keeps the first-seen order.
 */
private fun stringSetOf(o: JSONObject, key: String): Set<String> {
    val arr = o.optJSONArray(key) ?: return emptySet()
    val out = LinkedHashSet<String>(arr.length())
    for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(out::add)
    return out
}

fun prefsFromJson(p: JSONObject): Prefs {
    val era = p.optDouble("era", 0.5).toFloat()
    return Prefs(
        typeFilter = p.optString("typeFilter", "ALL"),
        genres = stringSetOf(p, "genres"),
        mood = p.optString("mood", "ANY"), context = p.optString("context", "AUTO"),
        autoContext = p.optBoolean("autoContext", true), freeText = p.optString("freeText"),
        era = era,
        eraSet = if (p.has("eraSet")) p.optBoolean("eraSet", false) else era != 0.5f,
        ratingMin = p.optDouble("ratingMin", 0.0).toFloat(),
        runtimeMax = p.optInt("runtimeMax", 0),
        yearFrom = p.optInt("yearFrom", 0), yearTo = p.optInt("yearTo", 0),
        langs = stringSetOf(p, "langs"),
        excludeGenres = stringSetOf(p, "excludeGenres"),
        hideWatched = p.optBoolean("hideWatched", false),
        ratingVsPop = p.optDouble("ratingVsPop", 0.5).toFloat(),
        hitsVsRare = p.optDouble("hitsVsRare", 0.5).toFloat(),
        nightMode = p.optString("nightMode", "AUTO"),
        tmdbKey = p.optString("tmdbKey"),
        updateFeedUrl = p.optString("updateFeedUrl"),
        updateLastCheckMs = p.optLong("updateLastCheckMs", 0L),
        matchDeviceId = p.optString("matchDeviceId", ""),
        presets = buildList {
            val arr = p.optJSONArray("presets") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val pr = arr.optJSONObject(i) ?: continue
                val pp = pr.optJSONObject("prefs") ?: continue
                // A missing id falls back to the raw array index, so skipped entries still use up
                // their number.
                add(FilterPreset(pr.optString("id", "p$i"), pr.optString("name", "Подборка"),
                    pr.optString("emoji", "🎬"), prefsFromJson(pp).copy(presets = emptyList())))
            }
        },
    )
}

// Number of SKIP verdicts.
fun skipCount(verdicts: Map<String, Verdict>) = verdicts.values.count { it.kind == VerdictKind.SKIP }

// ── "More like this" seeds ───────────────────────────────────────────────
// The TMDB id a cascade seed may use: the explicit tmdbId, or one parsed out of
// an id like "tmdb:327662". 0 = no TMDB id, not seedable.
fun cascadeTmdbId(item: TitleItem): Int = when {
    item.tmdbId > 0 -> item.tmdbId
    // A non-numeric suffix such as "tmdb:abc" gives 0. A positive tmdbId always wins over the
    // prefix.
    item.id.startsWith("tmdb:") -> item.id.removePrefix("tmdb:").toIntOrNull() ?: 0
    else -> 0
}

/** Seed candidates: titles with a WANT verdict that are known in byId, not in
 * excludeIds and resolvable to a TMDB id. */
fun cascadeSeedCandidates(
    verdicts: Map<String, Verdict>,
    byId: Map<String, TitleItem>,
    excludeIds: Set<String> = emptySet(),
): List<TitleItem> {
    // Verdicts whose titleId is missing from byId are silently dropped.
    val wants = verdicts.values.filter { it.kind == VerdictKind.WANT }
        .mapNotNull { byId[it.titleId] }
    return wants
        .filter { it.id !in excludeIds && cascadeTmdbId(it) > 0 }
}

/** A random seed out of cascadeSeedCandidates, or null when there is none. */
fun pickCascadeSeed(
    verdicts: Map<String, Verdict>,
    byId: Map<String, TitleItem>,
    random: Random,
    excludeIds: Set<String> = emptySet(),
): TitleItem? =
    cascadeSeedCandidates(verdicts, byId, excludeIds).randomOrNull(random)
