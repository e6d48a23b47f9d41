package app.elnelio

import android.content.pm.PackageInstaller
import java.net.URLEncoder
import java.util.Calendar
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This is the same value as PHI_INV2 but written as its own literal, so changing one does not
 * change the other.
 */
const val SWIPE_THRESHOLD_FRACTION = 0.382f

const val CASCADE_MIN_BUFFER = 3

const val SMART_EXPANSION_MIN_BUFFER = 5

const val CATALOG_SAVE_DEBOUNCE_MS = 2_000L

const val DECK_TARGET_AHEAD = 12

const val DRY_PAGE_LIMIT = 5

const val FILL_TARGET_AHEAD = 10
const val FILL_MAX_PAGES = 4

const val TVMAZE_WELL_PAGES = 25
// 30 дней в миллисекундах; считаем в Long, иначе Int переполнится.
const val SKIP_BAN_MS = 30L * 24 * 60 * 60 * 1000   // 2_592_000_000
const val SKIP_AMNESTY_COUNT = 30

const val RANDOM_PAGE_POOL = 20

const val ERA_STEP_COUNT = 5

const val HOPPER_PAGE_POOL = 10
val DECADE_HOPPER_STARTS = listOf(1990, 2000, 2010)

const val TMDB_FAIL_LIMIT = 4

const val CINEMETA_PAGES_PER_GENRE = 6

const val CINEMETA_PAGE_SIZE = 50

const val IMDB_PACK_URL = "https://raw.githubusercontent.com/example-user/example-repo/main/imdb_pack.json"
const val IMDB_PACK_BATCH_SIZE = 40
const val IMDB_PACK_PRIORITY_POOL_MULTIPLIER = 3
// Кэш пакета живёт неделю.
const val IMDB_PACK_CACHE_TTL_MS = 7L * 24 * 60 * 60 * 1000

/**
 * This matches the last path segment of IMDB_PACK_URL.
 */
const val IMDB_PACK_CACHE_FILE = "imdb_pack.json"

private val animatedGenreNames = setOf(
    "animation",
    "anime",
    "\u0430\u043d\u0438\u043c\u0430\u0446\u0438\u044f",
    "\u043c\u0443\u043b\u044c\u0442\u0444\u0438\u043b\u044c\u043c",
    "cartoons",
    "\u0430\u043d\u0438\u043c\u0435",
)

/**
 * Lookups are exact and case-sensitive, which is why spelling variants such as "Sci-Fi", "SciFi"
 * and "Science Fiction" each need their own key.
 */
val genreRu = mapOf(
    "Action" to "Боевик",
    "Adventure" to "Приключения",
    "Comedy" to "Комедия",
    "Crime" to "Криминал",
    "Documentary" to "Документальное",
    "Drama" to "Драма",
    "Family" to "Семейное",
    "Kids" to "Детское",
    "Children" to "Детское",
    "Fantasy" to "Фэнтези",
    "Suspense" to "Триллер",
    "History" to "История",
    "Horror" to "Ужасы",
    "Music" to "Музыка",
    "Mystery" to "Детектив",
    "Romance" to "Мелодрама",
    "Sci-Fi" to "Фантастика",
    "SciFi" to "Фантастика",
    "Science-Fiction" to "Фантастика",
    "Science Fiction" to "Фантастика",
    "Thriller" to "Триллер",
    "War" to "Военное",
    "Western" to "Вестерн",
    "War & Politics" to "Война и политика",
    "Supernatural" to "Мистика",
    "Biography" to "Биография",
    "TV Movie" to "Телефильм",
    "Talk" to "Ток-шоу",
    "Talk Show" to "Ток-шоу",
    "Game Show" to "Игровое шоу",
    "Reality" to "Реалити",
    "News" to "Новости",
    "Soap" to "Мыльная опера",
    "Politics" to "Политика",
    "Espionage" to "Шпионское",
    "Legal" to "Юридическое",
    "Medical" to "Медицинское",
    "Nature" to "О природе",
    "Food" to "Кулинария",
    "Travel" to "Путешествия",
    "Sports" to "Спорт",
    "DIY" to "Сделай сам",
)

// Шаги цепочки расширения по порядку.
val EXPANSION_STEP_ORDER = listOf(
    ExpansionStep.CROSSOVER,
    ExpansionStep.RECOMMENDATIONS,
    ExpansionStep.DECADE_HOPPER,
    ExpansionStep.SKIP_AMNESTY,
    ExpansionStep.IMDB_PACK
)

/**
 * The pattern is anchored at both ends and needs at least one digit, so "tt0111161" matches but
 * "tt", "xtt1" and "tt1a" do not.
 */
private val imdbPackIdPattern = Regex("^tt\\d+$")

// Жанр (по-русски, в нижнем регистре) → ближайший жанровый термин iTunes.
private val ITUNES_GENRE_TERMS = mapOf(
    "боевик" to "Action & Adventure",
    "приключения" to "Action & Adventure",
    "военное" to "Action & Adventure",
    "комедия" to "Comedy",
    "криминал" to "Thriller",
    "детектив" to "Thriller",
    "мистика" to "Thriller",
    "триллер" to "Thriller",
    "документальное" to "Documentary",
    "драма" to "Drama",
    "биография" to "Drama",
    "история" to "Drama",
    "телефильм" to "Drama",
    "война и политика" to "Drama",
    "семейное" to "Kids & Family",
    "детское" to "Kids & Family",
    "фэнтези" to "Sci-Fi & Fantasy",
    "фантастика" to "Sci-Fi & Fantasy",
    "ужасы" to "Horror",
    "музыка" to "Musicals",
    "мелодрама" to "Romance",
    "вестерн" to "Western",
)
/**
 * These are fixed iTunes terms, separate from the per-genre map above.
 */
val ITUNES_BASE_GENRE_TERMS = listOf(
    "Action & Adventure",
    "Comedy",
    "Drama",
    "Thriller",
    "Horror",
    "Sci-Fi & Fantasy",
    "Romance",
    "Documentary",
)

// Жанр (по-русски, в нижнем регистре) → жанр Cinemeta.
private val CINEMETA_GENRE_TERMS = mapOf(
    "боевик" to "Action",
    "приключения" to "Adventure",
    "комедия" to "Comedy",
    "криминал" to "Crime",
    "детектив" to "Mystery",
    "мистика" to "Mystery",
    "документальное" to "Documentary",
    "драма" to "Drama",
    "биография" to "Biography",
    "история" to "History",
    "семейное" to "Family",
    "детское" to "Family",
    "фэнтези" to "Fantasy",
    "фантастика" to "Science Fiction",
    "ужасы" to "Horror",
    "музыка" to "Music",
    "мелодрама" to "Romance",
    "триллер" to "Thriller",
    "военное" to "War",
    "вестерн" to "Western",
    "телефильм" to "Drama",
    "война и политика" to "War",
)
/**
 * These are fixed Cinemeta genres, separate from the per-genre map above.
 */
val CINEMETA_BASE_GENRES = listOf(
    "Drama",
    "Comedy",
    "Thriller",
    "Action",
    "Adventure",
    "Romance",
    "Horror",
    "Crime",
    "Science Fiction",
    "Mystery",
)

// Смежные жанры для каждого жанра.
private val GENRE_NEIGHBORS = mapOf(
    "ужасы" to listOf("мистика", "триллер"),
    "мистика" to listOf("ужасы", "фэнтези"),
    "фэнтези" to listOf("мистика", "фантастика"),
    "фантастика" to listOf("фэнтези", "боевик"),
    "боевик" to listOf("фантастика", "приключения"),
    "приключения" to listOf("боевик", "семейное"),
    "семейное" to listOf("приключения", "комедия"),
    "комедия" to listOf("семейное", "мелодрама"),
    "мелодрама" to listOf("комедия", "драма"),
    "драма" to listOf("мелодрама", "криминал"),
    "криминал" to listOf("драма", "детектив"),
    "детектив" to listOf("криминал", "триллер"),
    "триллер" to listOf("детектив", "ужасы"),
    "вестерн" to listOf("история"),
    "история" to listOf("вестерн", "военное"),
    "военное" to listOf("история"),
    "биография" to listOf("документальное"),
    "документальное" to listOf("биография"),
    "детское" to listOf("музыка"),
    "музыка" to listOf("детское"),
)

/**
 * 21 modules per side is the smallest QR symbol (version 1).
 */
const val MATCH_QR_SIZE = 21
const val MATCH_DOWNLOAD_URL = "https://app.example/apk/latest.apk"
const val MATCH_PRIVACY_NOTE =
    "Комнату видит каждый, у кого есть код; передаются только названия и вердикты."

const val DEFAULT_UPDATE_FEED_URL = "https://app.example/feed/version.json"
const val REFRESH_IDLE_WINDOW_MS = 2_500L
const val REFRESH_IDLE_RATE = 60f
/**
 * Five minutes is 300_000 ms. The trailing L makes the result a Long.
 */
const val UPDATE_CHECK_INTERVAL_MS = 5 * 60 * 1000L
const val UPDATE_RETRY_INTERVAL_MS = 30_000L

// Золотое сечение и обратные к нему величины.
const val PHI = 1.618f
/**
 * This equals PHI − 1 and 1 / PHI, rounded to three places.
 */
const val PHI_INV = 0.618f
/**
 * This is 1 − PHI_INV, so 0.618 + 0.382 = 1 and the two fractions split a whole at the golden
 * ratio.
 */
const val PHI_INV2 = 0.382f

const val SWIPE_Y_RESISTANCE = 0.3f
const val SWIPE_ROTATION_DEG = 15f
const val SWIPE_SPRING_STIFFNESS = 1500f
/**
 * A ratio below 1 is underdamped, so the card overshoots slightly before it settles.
 */
const val SWIPE_SPRING_DAMPING_RATIO = 0.75f
const val DRAG_GLOW_MAX_ALPHA = 0.55f

/* TMDB sources: either a fixed endpoint path or a discover sort order (with optional min votes). */
val TMDB_MOVIE_WELLS = listOf(
    WellDef("discover_pop", null, "popularity.desc"),
    WellDef("top_rated", "movie/top_rated"),
    WellDef("trending", "trending/movie/week"),
    WellDef("now_playing", "movie/now_playing"),
    WellDef("discover_votes", null, "vote_average.desc", 300),
    WellDef("discover_dates", null, "primary_release_date.desc"),
)
val TMDB_TV_WELLS = listOf(
    WellDef("discover_pop", null, "popularity.desc"),
    WellDef("top_rated", "tv/top_rated"),
    WellDef("trending", "trending/tv/week"),
    WellDef("airing_today", "tv/airing_today"),
    WellDef("discover_votes", null, "vote_average.desc", 200),
    WellDef("discover_dates", null, "first_air_date.desc"),
)

/**
 * Colors are ARGB with full alpha. NONE and INVALID share the same red.
 */
internal fun keyStatusUi(status: TmdbKeyStatus, service: String): KeyStatusUi = when (status) {
    TmdbKeyStatus.NONE -> KeyStatusUi(0xFFEF4444, "$service не задан")
    TmdbKeyStatus.CHECKING -> KeyStatusUi(0xFFF59E0B, "$service проверка...")
    TmdbKeyStatus.ACTIVE -> KeyStatusUi(0xFF10B981, "$service активен")
    TmdbKeyStatus.INVALID -> KeyStatusUi(0xFFEF4444, "$service: ключ не подошёл")
    TmdbKeyStatus.UNREACHABLE -> KeyStatusUi(0xFF9CA3AF, "$service: нет сети")
}

/* ============== Archetype table ============== */
/** genre → (emoji, archetype name, plural noun). */
val statsArchetypeTable: Map<String, Triple<String, String, String>> = mapOf(
    "Приключения" to Triple("🧭", "Искатель приключений", "экспедиций"),
    "Фантастика" to Triple("🚀", "Покоритель галактик", "путешествий"),
    "Фэнтези" to Triple("🐉", "Странник миров", "сказок"),
    "Ужасы" to Triple("👻", "Охотник за страхами", "ночей страха"),
    "Комедия" to Triple("😂", "Ловец смеха", "весёлых вечеров"),
    "Драма" to Triple("🎭", "Ценитель глубины", "историй"),
    "Боевик" to Triple("💥", "Любитель адреналина", "операций"),
    "Триллер" to Triple("🔪", "Мастер саспенса", "загадок"),
    "Детектив" to Triple("🕵️", "Сыщик", "расследований"),
    "Мелодрама" to Triple("💌", "Романтик", "историй любви"),
    "Криминал" to Triple("🔫", "Знаток теней", "дел"),
    "Вестерн" to Triple("🤠", "Стрелок", "перестрелок"),
    "Военное" to Triple("🎖️", "Стратег", "кампаний"),
    "История" to Triple("📜", "Летописец", "эпох"),
    "Мистика" to Triple("🔮", "Мистик", "тайн"),
    "Семейное" to Triple("👨‍👩‍👧", "Хранитель очага", "тёплых вечеров"),
    "Музыка" to Triple("🎵", "Меломан", "концертов"),
    "Документальное" to Triple("🎥", "Исследователь", "открытий"),
)
val statsArchetypeFallback = Triple("🎬", "Киноман", "историй")
/**
 * These entries are lowercase, unlike the capitalized keys of statsArchetypeTable.
 */
val tasteDarkGenres = setOf(
    "триллер", "ужасы", "криминал", "детектив", "драма",
    "военное", "война и политика", "мистика", "биография",
)

val mojibakeMarkers = listOf(
    "\u00d0\u0178", "\u00d0\u00bf", "\u00d1\u20ac", "\u00d1\u201a", "\u00c3\u00a9", "\u00c3\u00a8",
    "\u00c3\u00b6", "\u00c3\u00bc", "\u00c3\u0178", "\u00e2\u20ac", "\u00c2\u00ab", "\u00c2\u00bb",
    "\u0420\u045f", "\u0421\u0402", "\u0420\u0406", "\u0420\u00b5", "\u0421\u201a", "\u0420\u0455",
    "\u0421\u20ac", "\u0420\u0405", "\u0420\u00b0", "\u00d1\u201e", "\u00d1\u2039", "\u00d1\u0152"
)

fun imdbIdOf(t: TitleItem): String? {
    // Accepts "tt" followed by at least one digit, such as "tt0111161". Rejects "tt" alone and
    // "tt12a".
    if (t.id.length > 2 && t.id.startsWith("tt") && t.id.substring(2).all { it.isDigit() }) return t.id
    return null
}
/**
 * The order of checks matters. IMDb ids decide when both records have one, even if the tmdb or kp
 * ids differ. TMDB ids are compared only when the types match. KP ids are compared regardless of
 * type.
 */
fun identityAgreement(a: TitleItem, b: TitleItem): IdentityAgreement {
    val ia = imdbIdOf(a); val ib = imdbIdOf(b)
    if (ia != null && ib != null) return if (ia == ib) IdentityAgreement.SAME else IdentityAgreement.DIFFERENT
    if (a.id == b.id) return IdentityAgreement.SAME
    if (a.tmdbId > 0 && b.tmdbId > 0 && a.type == b.type)
        return if (a.tmdbId == b.tmdbId) IdentityAgreement.SAME else IdentityAgreement.DIFFERENT
    if (a.kpId > 0 && b.kpId > 0)
        return if (a.kpId == b.kpId) IdentityAgreement.SAME else IdentityAgreement.DIFFERENT
    return IdentityAgreement.UNKNOWN
}
/**
 * UNKNOWN counts as the same film, so records merge unless some id proves them different.
 */
fun sameFilmForMerge(a: TitleItem, b: TitleItem): Boolean =
    identityAgreement(a, b) != IdentityAgreement.DIFFERENT
/** есть ли в строке кириллица. */
fun titleHasCyrillic(s: String): Boolean = s.any { it in '\u0400'..'\u04FF' }

/**
 * Example: "The Matrix: Reloaded!" becomes "matrix reloaded". Only one leading article is
 * stripped, and only after punctuation and whitespace are normalized.
 */
fun normTitleKey(raw: String): String {
    var s = raw.lowercase(); s = s.trim()
    s = s.replace(Regex("""[^\p{L}\p{N} ]"""), " ")
    s = s.replace(Regex("""\s+"""), " ").trim()
    for (art in listOf("the ", "a ", "an ")) if (s.startsWith(art)) { s = s.removePrefix(art); break }
    return s
}

/** Слияние двух записей об одном тайтле; при доказанном расхождении меняется только id. */
fun mergeTitleRecords(pref: TitleItem, other: TitleItem, canonical: String): TitleItem {
    // Лестница идентичности: при доказанном расхождении НЕ смешиваем рейтинги/мета-данные.
    if (identityAgreement(pref, other) == IdentityAgreement.DIFFERENT)
        // Nothing from the other record is copied, so ratings and metadata of two different films
        // never mix.
        return pref.copy(id = canonical)
    // A Cyrillic title wins even when it comes from the other record. Otherwise pref's non-blank
    // title is kept.
    val title = when {
        titleHasCyrillic(pref.title) -> pref.title
        titleHasCyrillic(other.title) -> other.title
        pref.title.isNotBlank() -> pref.title
        else -> other.title
    }
    val overview = when {
        titleHasCyrillic(pref.overview) -> pref.overview
        titleHasCyrillic(other.overview) -> other.overview
        pref.overview.isNotBlank() -> pref.overview
        else -> other.overview
    }
    // An IMDb-sourced rating from either record beats pref's rating from another source. Zero
    // counts as no rating.
    val (rating, ratingSource) = when {
        pref.rating > 0 && pref.ratingSource == "IMDb" -> pref.rating to pref.ratingSource
        other.rating > 0 && other.ratingSource == "IMDb" -> other.rating to other.ratingSource
        pref.rating > 0 -> pref.rating to pref.ratingSource
        else -> other.rating to other.ratingSource
    }
    // Zero, blank, empty and null values count as missing and are filled from the other record.
    // Genre lists are unioned with pref's entries first.
    return pref.copy(
        id = canonical,
        title = title,
        originalTitle = pref.originalTitle.ifBlank { other.originalTitle },
        overview = overview,
        year = if (pref.year > 0) pref.year else other.year,
        runtimeMin = if (pref.runtimeMin > 0) pref.runtimeMin else other.runtimeMin,
        seasons = if (pref.seasons > 0) pref.seasons else other.seasons,
        genres = (pref.genres + other.genres).distinct(),
        rating = rating, ratingSource = ratingSource,
        popularity = maxOf(pref.popularity, other.popularity),
        poster = pref.poster ?: other.poster,
        trailerYt = pref.trailerYt ?: other.trailerYt,
        isNew = pref.isNew || other.isNew,
        srcType = pref.srcType.ifBlank { other.srcType },
        tmdbId = if (pref.tmdbId > 0) pref.tmdbId else other.tmdbId,
        tmdbGenreIds = (pref.tmdbGenreIds + other.tmdbGenreIds).distinct(),
        kpId = if (pref.kpId > 0) pref.kpId else other.kpId,
        origLang = pref.origLang.ifBlank { other.origLang },
        director = pref.director.ifBlank { other.director },
        tags = pref.tags.ifEmpty { other.tags },
        dominantColor = pref.dominantColor ?: other.dominantColor,
        // OMDb-рейтинги — не теряем из более полной записи.
        omdbImdb = if (pref.omdbImdb > 0) pref.omdbImdb else other.omdbImdb,
        omdbRt = if (pref.omdbRt > 0) pref.omdbRt else other.omdbRt,
        omdbMc = if (pref.omdbMc > 0) pref.omdbMc else other.omdbMc,
    )
}

// ── OMDb — IMDb / Rotten Tomatoes / Metacritic ──────────────

/** "8.411" → "8,4". */
fun ratingText(v: Double): String = "%.1f".format(Locale.US, v).replace('.', ',')

/**
 * Each rating appears only when it is above zero. Parts are joined in the fixed order IMDb, Rotten
 * Tomatoes, Metacritic.
 */
fun omdbRatingsLine(imdb: Double, rt: Int, mc: Int): String? {
    val parts = listOfNotNull(
        imdb.takeIf { it > 0 }?.let { "IMDb ★ ${ratingText(it)}" },
        rt.takeIf { it > 0 }?.let { "Rotten Tomatoes 🍅 $it%" },
        mc.takeIf { it > 0 }?.let { "Metacritic $it" },
    )
    // Returns null when no rating is positive, so the whole line can be hidden.
    return if (parts.isNotEmpty()) parts.joinToString(" · ") else null
}

fun TitleItem.omdbLine(): String? = omdbRatingsLine(omdbImdb, omdbRt, omdbMc)
/**
 * True when any one of the three OMDb ratings is present.
 */
val TitleItem.hasOmdb: Boolean get() = omdbImdb > 0 || omdbRt > 0 || omdbMc > 0

/**
 * A key of only whitespace also disables OMDb.
 */
fun omdbEnabled(key: String): Boolean = key.isNotBlank()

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
    // out is a copy of items, so swaps never touch the caller's list.
    val out = items.toMutableList()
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

/**
 * Lookup is case-sensitive on the English name; unknown genres pass through unchanged.
 */
fun genreName(g: String) = genreRu[g] ?: g

// Which poster stage to render. Pure function over (hasColor, thumbReady, fullReady)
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
        0 -> EraStep("Золотой век", yearFrom = 0, yearTo = 1979)
        1 -> EraStep("Эпоха VHS", yearFrom = 1980, yearTo = 1999)
        2 -> EraStep("Нулевые", yearFrom = 2000, yearTo = 2009)
        3 -> EraStep("Свежее", yearFrom = 2010, yearTo = 2023)
        else -> EraStep("Премьеры", yearFrom = 2024, yearTo = currentYear)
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
fun amnestySkipIds(verdicts: Map<String, Verdict>, count: Int = SKIP_AMNESTY_COUNT): List<String> =
    verdicts.values
        .filter { it.kind == VerdictKind.SKIP }
        .sortedBy { it.at }
        .take(count)
        .map { it.titleId }

fun imdbPackCacheShouldDownload(fetchedAt: Long, now: Long): Boolean =
    !imdbPackCacheFresh(fetchedAt, now)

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
    val votes = o.imdbPackWholeNumber("v")?.takeIf { it in 0..Int.MAX_VALUE }?.toInt() ?: return null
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
    limit: Int = IMDB_PACK_BATCH_SIZE
): List<ImdbPackEntry> =
    if (limit <= 0) {
        emptyList()
    } else {
        imdbPackCandidates(entries, profile, excludeIds)
            .take(limit * IMDB_PACK_PRIORITY_POOL_MULTIPLIER)
            .shuffled(random)
            .take(limit)
    }

fun imdbPackReserveShouldRun(
    buffer: Int,
    hasTmdbKey: Boolean,
    candidateAvailable: Boolean
): Boolean = smartExpansionShouldRun(buffer) && hasTmdbKey && candidateAvailable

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
    val isRecent = year >= Calendar.getInstance().get(Calendar.YEAR) - 1

    return TitleItem(
        id = "itunes:$trackId",
        type = MediaType.MOVIE,
        title = title,
        overview = desc,
        year = year,
        runtimeMin = runtime,
        genres = itunesGenreToSource(genre),
        rating = 0.0,
        director = "",
        popularity = 0.0,
        poster = poster,
        source = "itunes",
        isNew = isRecent,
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
    val genreIndex = (slot % (genreCount * CINEMETA_PAGES_PER_GENRE)) / CINEMETA_PAGES_PER_GENRE
    val skip = (slot % CINEMETA_PAGES_PER_GENRE) * CINEMETA_PAGE_SIZE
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
    val windowEnd = minOf(RANDOM_PAGE_POOL, totalPages ?: RANDOM_PAGE_POOL)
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
    v.kind == VerdictKind.SKIP && now - v.at >= SKIP_BAN_MS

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

/** Размеры шрифта заголовка (sp), от большего к меньшему. */
val TITLE_SIZE_LADDER_SP: List<Int> = listOf(22, 21, 20, 19, 18, 17, 16)

/**
 * Фильтр и сортировка полки оценок: вкладка по виду вердикта, чип типа,
 * поиск по названию и жанрам, затем выбранный порядок.
 */
fun shelfFilter(
    entries: List<Pair<TitleItem, Verdict>>,
    tab: VerdictKind,
    chip: ShelfChip,
    query: String,
    sort: ShelfSortMode,
): List<Pair<TitleItem, Verdict>> {
    // A blank query trims to empty, and the text filter then keeps every entry.
    val q = query.trim().lowercase()
    return entries
        .filter { (_, v) -> v.kind == tab }
        .filter { (t, _) ->
            when (chip) {
                ShelfChip.ALL -> true
                ShelfChip.MOVIES -> t.type == MediaType.MOVIE
                ShelfChip.SERIES -> t.type == MediaType.SERIES
                ShelfChip.DORAMA -> isDorama(t)
            }
        }
        .filter { (t, _) ->
            if (q.isEmpty()) true else {
                // Genre names are joined with spaces, so a query can also match across two
                // adjacent genre names.
                t.title.lowercase().contains(q) ||
                    t.genres.joinToString(" ") { genreName(it) }.lowercase().contains(q)
            }
        }
        .let { list ->
            when (sort) {
                // Kotlin sorts are stable, so entries with equal keys keep their input order.
                ShelfSortMode.NEW -> list.sortedByDescending { it.second.at }
                ShelfSortMode.OLD -> list.sortedBy { it.second.at }
                ShelfSortMode.RATING -> list.sortedByDescending { it.first.rating }
                // Equal personal ratings are ordered newest verdict first.
                ShelfSortMode.MYRATING -> list.sortedWith(
                    compareByDescending<Pair<TitleItem, Verdict>> { it.second.myRating }
                        .thenByDescending { it.second.at },
                )
                ShelfSortMode.YEAR -> list.sortedByDescending { it.first.year }
                ShelfSortMode.AZ -> list.sortedBy { it.first.title.lowercase() }
            }
        }
}

/**
 * Победитель рулетки: равновероятный выбор из кандидатов с
 * переданным Random; пустой список → null.
 */
fun rouletteWinner(candidates: List<TitleItem>, random: Random): TitleItem? =
    if (candidates.isEmpty()) null else candidates[random.nextInt(candidates.size)]

/** Раскладка кубика по граням 1..6: центры пипов как доли 0..1 от ребра. */
fun diePips(face: Int): List<Pair<Float, Float>> = when (face.coerceIn(1, 6)) {
    1 -> listOf(0.5f to 0.5f)
    2 -> listOf(0.24f to 0.24f, 0.76f to 0.76f)
    3 -> listOf(0.24f to 0.24f, 0.5f to 0.5f, 0.76f to 0.76f)
    4 -> listOf(0.24f to 0.24f, 0.76f to 0.24f, 0.24f to 0.76f, 0.76f to 0.76f)
    5 -> listOf(0.24f to 0.24f, 0.76f to 0.24f, 0.5f to 0.5f, 0.24f to 0.76f, 0.76f to 0.76f)
    else -> listOf(
        0.24f to 0.24f, 0.76f to 0.24f,
        0.24f to 0.5f, 0.76f to 0.5f,
        0.24f to 0.76f, 0.76f to 0.76f,
    )
}

/**
 * Задержки 8 тиков анимации броска (ms):
 * тики замедляются к концу (кости проскакивают быстро и тормозят).
 */
fun diceRollDelays(): List<Long> =
    listOf(55L, 65L, 75L, 90L, 105L, 125L, 145L, 165L)

/** Чипы фильтра полки по типу с подписями. */
fun shelfChipOptions(): List<Pair<ShelfChip, String>> = listOf(
    ShelfChip.ALL to "Все",
    ShelfChip.MOVIES to "Фильмы",
    ShelfChip.SERIES to "Сериалы",
    ShelfChip.DORAMA to "Дорамы",
)

/** Бейдж рейтинга на обложке; рейтинг не больше 0 → не показываем. */
fun shelfRatingBadge(rating: Double): String? =
    if (rating > 0.0) "★ " + String.format("%.1f", rating).replace('.', ',') else null

/** Мета-строка под обложкой: год · жанр · моя ★ (если просмотрено) · «на выходные». */
fun shelfMetaLine(t: TitleItem, v: Verdict): String = buildList {
    if (t.year > 0) add(t.year.toString())
    t.genres.firstOrNull()?.let { add(genreName(it)) }
    if (v.kind == VerdictKind.WATCHED && v.myRating > 0) add("моя ★ ${v.myRating}")
    if (v.pinned) add("на выходные")
}.joinToString(" · ")

/** Сколько раз маркеры кракозябр встречаются в строке (вхождения не перекрываются). */
fun countMojibakeMarkers(s: String): Int {
    var n = 0
    for (m in mojibakeMarkers) {
        var i = 0
        while (true) {
            // The search resumes after the end of each match, so overlapping hits are counted
            // once. The total is summed over all markers.
            val at = s.indexOf(m, i)
            if (at < 0) break
            n++
            i = at + m.length
        }
    }
    return n
}

/** Битая кодировка: U+FFFD, чрезмерные control chars или ≥2 mojibake-маркера. */
fun looksCorrupted(s: String): Boolean {
    // Returning early for an empty string also keeps the division by `s.length` below from
    // dividing by zero.
    if (s.isEmpty()) return false
    if (s.contains('\uFFFD')) return true
    // `&&` binds tighter than `||`, so DEL (0x7F) always counts, while newline and tab are the
    // only codes below 0x20 that never count.
    val ctl = s.count { it.code < 0x20 && it != '\n' && it != '\t' || it.code == 0x7F }
    // The ratio must exceed 2%. With 50 chars, 1 control char gives exactly 0.02 and passes, while
    // 2 mark the string corrupted.
    if (ctl.toFloat() / s.length > 0.02f) return true
    return countMojibakeMarkers(s) >= 2
}

/** Валидация тайтла: причина отбраковки или null, если ок. */
fun sanitizeRejectReason(t: TitleItem): String? = when {
    t.title.isBlank() -> "no_title"
    t.poster.isNullOrBlank() -> "no_poster"
    t.overview.isBlank() -> "no_overview"
    // The first failing check decides the reason, so a title without a poster reports no_poster
    // even if its text is also corrupted.
    looksCorrupted(t.title) || looksCorrupted(t.overview) -> "mojibake"
    else -> null
}

/** Backoff ретрая: Retry-After (не больше 10с) или 1с→2с→4с. */
fun backoffDelayMs(attempt: Int, retryAfterMs: Long? = null): Long =
    retryAfterMs?.coerceIn(0L, 10_000L)
        ?: when (attempt.coerceAtLeast(0)) {
            // A negative attempt is treated as 0. A given Retry-After replaces this ladder
            // entirely, even for later attempts.
            0 -> 1_000L
            1 -> 2_000L
            else -> 4_000L
        }

/**
 * Классификация броска. Для каждой оси сила считается в долях от своего
 * порога; если сработали обе оси, побеждает большая доля.
 * Порог <= 0 отключает соответствующую ось.
 */
fun decideAction(
    accX: Float,
    accY: Float,
    thresholdX: Float,
    thresholdY: Float,
): VerdictKind? {
    val rx = if (thresholdX > 0f) kotlin.math.abs(accX) / thresholdX else 0f
    val ry = if (thresholdY > 0f) kotlin.math.abs(accY) / thresholdY else 0f
    val a: VerdictKind? = when {
        thresholdX <= 0f -> null
        accX >= thresholdX -> VerdictKind.WANT
        accX <= -thresholdX -> VerdictKind.SKIP
        else -> null
    }
    // Only a negative Y counts, so a positive Y never yields a verdict on this axis.
    val b: VerdictKind? = if (thresholdY > 0f && accY <= -thresholdY) VerdictKind.WATCHED else null
    // When both axes fire, the larger fraction of its own threshold wins, and a tie goes to the
    // horizontal verdict. Example: accX=12 with thresholdX=10 gives 1.2, accY=-9 with thresholdY=6
    // gives 1.5, so WATCHED wins.
    return when {
        a == null && b == null -> null
        a == null -> b
        b == null -> a
        else -> if (ry > rx) b else a
    }
}

/** Доля порога для штампа: |offset| / threshold в пределах 0..1. */
fun stampProgress(offset: Float, threshold: Float): Float {
    // A non-positive threshold returns 0 instead of dividing by it.
    if (threshold <= 0f) return 0f
    return (kotlin.math.abs(offset) / threshold).coerceIn(0f, 1f)
}

/** Подпись штампа вердикта. */
fun verdictStampLabel(kind: VerdictKind): String = when (kind) {
    VerdictKind.WANT -> "ХОЧУ"
    VerdictKind.WATCHED -> "СМОТРЕЛ"
    VerdictKind.SKIP -> "НЕ МОЁ"
}

/**
 * Знак штампа по смещению пальца: вверх — если вертикаль преобладает,
 * иначе по горизонтали; внутри мёртвой зоны знака нет.
 */
fun stampKindForOffsets(offX: Float, offY: Float): VerdictKind? {
    val deadZone = 8f
    return when {
        // Vertical must be strictly larger than horizontal, so an equal diagonal upward falls
        // through to WANT or SKIP. A downward drag is judged by X alone.
        offY < -deadZone && kotlin.math.abs(offY) > kotlin.math.abs(offX) -> VerdictKind.WATCHED
        offX > deadZone -> VerdictKind.WANT
        offX < -deadZone -> VerdictKind.SKIP
        else -> null
    }
}

/** Прозрачность свечения под карточкой при перетаскивании, потолок 0.55. */
fun dragGlowAlpha(signedFraction: Float): Float =
    (kotlin.math.abs(signedFraction).coerceIn(0f, 1f) * 1.4f).coerceIn(0f, 1f) * DRAG_GLOW_MAX_ALPHA

/** Масштаб свечения при перетаскивании: от 0.9 до 1.15. */
fun dragGlowScale(signedFraction: Float): Float =
    kotlin.math.abs(signedFraction).coerceIn(0f, 1f) * 0.25f + 0.9f

/** Масштаб сердечка: рост от 0.8 до 1.25 с лёгкой пульсацией (три полуволны). */
fun heartPulseScale(progress: Float): Float {
    val p = progress.coerceIn(0f, 1f)
    // Example: p=0.5 gives 1.025 × (1 − 0.07) ≈ 0.953, and p=1 gives 1.25 because sin(3π)=0.
    return (p * 0.45f + 0.8f) * (sin(p * PI * 3.0).toFloat() * 0.07f + 1f)
}

/** Длительность вылета карточки: 270 − |v|/40 мс в пределах 170..290. */
fun flyOutDurationMs(velocityPxPerSec: Float): Int =
    (270 - (kotlin.math.abs(velocityPxPerSec) / 40f).toInt()).coerceIn(170, 290)

/** Множитель дистанции вылета: 1.25 + |v|/12000, прибавка не больше 0.35. */
fun flyOutDistanceFactor(velocityPxPerSec: Float): Float =
    1.25f + (kotlin.math.abs(velocityPxPerSec) / 12000f).coerceAtMost(0.35f)

/**
 * Мета-строка карточки в ленте: ★ рейтинг · год · длительность · тип.
 * Нулевой рейтинг, нулевой год и пустая длительность пропускаются.
 */
fun deckMetaLine(rating: Double, year: Int, runtimeText: String, isSeries: Boolean): String =
    listOf(
        if (rating > 0) "★ " + ratingText(rating) else null,
        if (year > 0) year.toString() else null,
        runtimeText.ifBlank { null },
        if (isSeries) "Сериал" else "Фильм",
    ).filterNotNull().joinToString(" · ")

/**
 * Размер заголовка: самый большой из [sizesDesc], для которого `fits` даёт true;
 * иначе самый маленький из списка, а для пустого списка — 16.
 */
fun chooseTitleSp(sizesDesc: List<Int>, fits: (Int) -> Boolean): Int =
    sizesDesc.firstOrNull(fits) ?: sizesDesc.lastOrNull() ?: 16

/** Частицы разлёта, детерминированно от [seed]. */
fun burstParticles(seed: Int, count: Int = 26): List<BurstParticle> {
    val rnd = Random(seed)
    // A negative count yields an empty list. The same seed always gives the same particles.
    return List(count.coerceAtLeast(0)) {
        BurstParticle(
            -165f + rnd.nextFloat() * 150f,
            70f + rnd.nextFloat() * 160f,
            7f + rnd.nextFloat() * 13f,
            rnd.nextInt(3),
            rnd.nextFloat() < 0.55f,
        )
    }
}

/**
 * X левого края «пузыря» над ползунком: центрируем по ручке и клэмпим по краям.
 * Если пузырь не влезает (width >= container) — 0. Если размеры 0 — 0.
 */
fun clampBubbleX(thumbCenterPx: Float, bubbleWidthPx: Float, containerWidthPx: Float): Float {
    if (bubbleWidthPx <= 0f || containerWidthPx <= 0f) return 0f
    // A bubble as wide as the container or wider is pinned to the left edge.
    if (bubbleWidthPx >= containerWidthPx) return 0f
    return (thumbCenterPx - bubbleWidthPx / 2f).coerceIn(0f, containerWidthPx - bubbleWidthPx)
}

/** Подпись пузыря над ползунком эпохи. */
fun eraBubbleLabel(v: Float): String = when {
    // A value exactly on a boundary, such as 0.25, takes the next label.
    v < 0.25f -> "1960–1999 гг."
    v < 0.5f -> "1990–2014 гг."
    v < 0.75f -> "2005–2026 гг."
    else -> "2015–2026 гг."
}

/** Подпись пузыря над ползунком rating ↔ popularity. */
fun ratingVsPopBubbleLabel(v: Float): String = when {
    v < 0.25f -> "По рейтингу"
    v < 0.5f -> "Скорее рейтинг"
    v < 0.75f -> "Скорее популярность"
    else -> "По популярности"
}

fun hitsVsRareBubbleLabel(v: Float): String = when {
    v < 0.25f -> "Только хиты"
    v < 0.5f  -> "Скорее хиты"
    v < 0.75f -> "Скорее редкое"
    else      -> "Редкое кино"
}

/** True when [origLang] is one of the comma-separated languages in [langCsv]. */
fun regionAdmits(langCsv: String, origLang: String): Boolean {
    val orig = origLang.trim().lowercase()
    if (orig.isEmpty()) return false
    return langCsv.split(',').any { it.trim().lowercase() == orig }
}

fun languageNameToIso(name: String): String  = when (name.trim().lowercase()) {
    "russian" -> ""; "english" -> ""; "spanish" -> ""; "french" -> ""
    "german" -> ""; "italian" -> ""; "portuguese" -> ""; "ukrainian" -> ""
    "japanese" -> ""; "korean" -> ""; "chinese" -> ""; "mandarin" -> ""
    "cantonese" -> ""; "persian" -> ""; "farsi" -> ""; "turkish" -> ""
    "arabic" -> ""; "hindi" -> ""; "thai" -> ""; "vietnamese" -> ""
    "indonesian" -> ""; "hebrew" -> ""; "greek" -> ""; "dutch" -> ""
    "polish" -> ""; "swedish" -> ""; "norwegian" -> ""; "danish" -> ""
    "finnish" -> ""; "czech" -> ""; "hungarian" -> ""
    else -> ""
}

/** Trims the URL and upgrades a plain http:// scheme to https://. */
fun normalizeFeedUrl(raw: String): String {
    val s = raw.trim()
    return if (s.startsWith("http://")) "https://" + s.substring(7) else s
}

/** The configured feed URL, or the built-in default when none is set. */
fun effectiveFeedUrl(prefsUrl: String): String =
    normalizeFeedUrl(prefsUrl).ifBlank { normalizeFeedUrl("https://updates.example/feed/version.json") }

/** Parses the update feed; null when the JSON is malformed, the version code is missing or
 *  not positive, or the APK URL is blank. */
fun parseUpdateFeed(json: String): UpdateFeed? {
    val obj = try {
        JSONObject(json.trim().removePrefix(""))
    } catch (e: Exception) {
        return null
    }
    val versionCode = (obj.opt("versionCode") as? Number)?.toInt() ?: return null
    if (versionCode <= 0) return null
    val apkUrl = obj.optString("apkUrl").trim()
    if (apkUrl.isBlank()) return null
    val versionName = obj.optString("versionName").trim()
    val notes = obj.optString("notes").trim()
    return UpdateFeed(versionCode, versionName, apkUrl, notes)
}

/** Feed URL without its fragment, with the stamp in seconds appended to the query. */
fun feedRequestUrl(raw: String, stampMs: Long): String {
    val base = raw.trim().substringBefore('#')
    if (base.isEmpty()) return base
    val sep = if ('?' in base) "&" else "?"
    return base + sep + "" + stampMs / 1000L
}

/** Maps a package-installer session status: -1 needs user action, 0 succeeded. */
internal fun installerSessionOutcome(status: Int): InstallerSessionOutcome = when (status) {
    PackageInstaller.STATUS_PENDING_USER_ACTION -> InstallerSessionOutcome.PENDING_USER_ACTION
    PackageInstaller.STATUS_SUCCESS -> InstallerSessionOutcome.SUCCESS
    else -> InstallerSessionOutcome.FAILURE
}

/** Download progress in percent; null when the total size is unknown. */
fun updateProgressPercent(downloadedBytes: Long, totalBytes: Long): Int? {
    if (totalBytes <= 0L) return null
    return (downloadedBytes.coerceIn(0L, totalBytes) * 100L / totalBytes).toInt()
}

fun countryToIsoLang(country: String): String = when (country.trim().uppercase()) {
    "US", "USA", "UNITED STATES", "UNITED STATES OF AMERICA" -> ""
    "GB", "UK", "UNITED KINGDOM", "UNITED KINGDOM OF GREAT BRITAIN AND NORTHERN IRELAND" -> ""
    "FR", "FRANCE" -> ""
    "KR", "SOUTH KOREA", "KOREA, REPUBLIC OF" -> ""
    "JP", "JAPAN" -> ""; "CN", "CHINA" -> ""
    "SE", "SWEDEN" -> ""; "NO", "NORWAY" -> ""; "DK", "DENMARK" -> ""
    else -> ""
}

// ─────────────────── Wrapped archetypes ───────────────────

/** Archetype label pair for the top genre; unmapped or missing genres get the fallback. */
fun statsArchetype(topGenreRu: String?): Pair<String, String> {
    val t = statsArchetypeTable[topGenreRu] ?: statsArchetypeFallback
    return t.first to t.second
}

/** Rough number of two-hour sessions in [totalMinutes]. */
fun statsSessions(totalMinutes: Int): Int =
    if (totalMinutes <= 0) 0 else (totalMinutes / 120.0).roundToInt()

/** Hero-card headline built from the archetype table; a zero count gets a quiet line. */
fun statsHeroLine(watchedCount: Int, topGenreRu: String?, yearly: Boolean): String {
    if (watchedCount <= 0) return "Пока тихо — но каждая история ещё впереди"
    val t = statsArchetypeTable[topGenreRu] ?: statsArchetypeFallback
    val noun = t.third
    val scope = if (yearly) "" else ""
    return "$watchedCount $noun${""}$scope — вы прожили целую жизнь на экране"
}

/** "Ваш ритм недели": non-skip verdicts per weekday, Monday first. */
fun weeklyRhythm(verdicts: List<Verdict>): IntArray {
    val c = IntArray(7)
    val cal = Calendar.getInstance()
    for (v in verdicts) {
        if (v.kind == VerdictKind.SKIP) continue
        cal.timeInMillis = v.at
        c[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7]++
    }
    return c
}

fun statsGenreColor(genreRu: String): Long? = when (genreRu) {
    "Боевик" -> 0xFFFF4B6E; "Комедия" -> 0xFFFBBF24; "Ужасы" -> 0xFF7C3AED
    "Фантастика" -> 0xFF8B5CF6; "Фэнтези" -> 0xFFF97316
    "Триллер" -> 0xFFF472B6; "Драма" -> 0xFF60A5FA
    "Приключения" -> 0xFFF59E0B; "Мелодрама" -> 0xFFFB7185
    "Детектив" -> 0xFF34D399
    else -> null
}

// ─────────────────── Match-code engine ───────────────────

/** 4 pseudo-random digits derived from [seed], zero-padded. */
fun matchRoomCode(seed: Long): String =
    Random(seed).nextInt(0, 10_000).toString().padStart(4, '0')

/** Compact form of a room code. */
fun matchCodeCompact(digits: String): String = "" + digits

/** "1234" → "1 2 3 4". */
fun matchCodeDisplay(digits: String): String = "" + digits.toList().joinToString(" ")

/** Invite message with the room code and a download link. */
fun matchShareText(digits: String): String =
    "Давай выберем кино вместе! Заходи в КиноСвайп по коду: ${matchCodeCompact(digits)}\n" +
        "Скачать приложение: https://updates.example/apk/latest.apk"

/** Strip a user-typed guest code down to its first 4 digits ("KS-12" → "12"). */
fun parseGuestCode(raw: String): String =
    raw.filter { it.isDigit() }.take(4)

/** 21×21 deterministic pseudo-QR module grid for the room code; not a scannable QR.
 *  Three 7×7 finder patterns mark the corners, the rest is seeded from an FNV-1a hash of
 *  `digits`, so the same code always renders identically. Index = row * 21 + col. */
fun matchQrModules(digits: String): BooleanArray {
    val size = MATCH_QR_SIZE
    val modules = BooleanArray(size * size)
    // 64-bit FNV-1a of the code digits as the deterministic data.
    var h = -0x340d631b7bdddcdbL
    for (ch in digits) { h = (h xor ch.code.toLong()) * 0x100000001b3L }
    val rng = Random(h)
    for (i in modules.indices) modules[i] = rng.nextBoolean()
    fun finder(originRow: Int, originCol: Int) {
        for (dr in -1..7) for (dc in -1..7) {
            val r = originRow + dr; val c = originCol + dc
            if (r !in 0 until size || c !in 0 until size) continue
            modules[r * size + c] = when {
                dr in 0..6 && dc in 0..6 ->
                    dr == 0 || dr == 6 || dc == 0 || dc == 6 || (dr in 2..4 && dc in 2..4)
                else -> false // the one-module light separator ring
            }
        }
    }
    finder(0, 0); finder(0, size - 7); finder(size - 7, 0)
    return modules
}

/** MQTT topic for a room code. */
fun matchTopic(codeDigits: String): String = "elnelio/room/KS-$codeDigits/events"

/** The deep link embedded in the room QR. */
fun matchDeepLink(codeDigits: String): String = "elnelio://match?code=KS-$codeDigits"

/** Extracts the 4-digit code from a deep link or a typed code; null when none is found. */
fun matchCodeFromDeepLink(raw: String): String? {
    val uri = raw.trim()
    if (uri.startsWith("", ignoreCase = true)) return parseGuestCode(uri).takeIf { it.isNotEmpty() }
    val query = uri.substringAfter('?', "")
    for (part in query.split(*charArrayOf())) {
        val kv = part.split(*charArrayOf(), limit = 2)
        if (kv.size == 2 && kv[0] == "code") {
            val digits = parseGuestCode(kv[1])
            if (digits.length == 4) return digits
        }
    }
    return null
}

/** The first 30 titles as match deck cards. */
fun matchDeckSnapshot(items: List<TitleItem>): List<MatchDeckCard> =
    items.take(30).map { MatchDeckCard(it.id, it.title, it.year, it.poster, it.overview, it.type) }

/** Rebuilds a title from a deck card; all other fields keep their defaults. */
fun matchCardToTitleItem(card: MatchDeckCard): TitleItem = TitleItem(
    id = card.id,
    type = card.type,
    title = card.title,
    overview = card.overview,
    year = card.year,
    poster = card.poster,
    source = "match",
)

// ─────────────────── MQTT wire format ───────────────────

/** Serializes a match event to its JSON wire form. */
@Throws(JSONException::class)
fun matchEventToJson(e: MatchEvent): String = JSONObject().apply {
    put("", 1)
    put("type", e.type.name)
    put("device", e.device)
    put("code", e.code)
    if (e.titleId.isNotEmpty()) put("titleId", e.titleId)
    e.verdict?.let { put("verdict", it.name) }
    if (e.deck.isNotEmpty()) put("deck", JSONArray().apply {
        for (c in e.deck) put(JSONObject().apply {
            put("", c.id); put("title", c.title); put("year", c.year)
            c.poster?.let { put("poster", it) }; put("overview", c.overview); put("type", c.type.name)
        })
    })
    if (e.diceFace in 1..6) put("face", e.diceFace)
    if (e.diceIndex >= 0) put("index", e.diceIndex)
    put("", e.at)
}.toString()

// ── Матч-сессия ────────────────────────────────────────────────────────────────

/**
 * Парсит событие из JSON-пейлоада; null на любом нарушении: иная схема/версия, плохой код,
 * пустой device/тайтл, неизвестный тип.
 */
fun matchEventFromJson(raw: String): MatchEvent? { return try {
    val j = JSONObject(raw)
    // A missing version reads as -1, so only payloads with v exactly 1 pass.
    if (j.optInt("v", -1) != 1) null
    else {
        // A missing type makes getString throw. runCatching then maps that to null, like an
        // unknown name.
        val type = runCatching { MatchEventType.valueOf(j.getString("type")) }.getOrNull() ?: return null
        val code = j.optString("code", "")
        // The code must be exactly four digit characters.
        if (code.length != 4 || !code.all { it.isDigit() }) return null
        val device = j.optString("device", "")
        if (device.isBlank()) return null
        val verdict = j.optString("verdict", "").takeIf { it.isNotEmpty() }?.let {
            // A missing or empty verdict leaves it null. A non-empty name that is not a
            // VerdictKind rejects the whole event.
            runCatching { VerdictKind.valueOf(it) }.getOrNull() ?: return null
        }
        val deck = mutableListOf<MatchDeckCard>()
        j.optJSONArray("deck")?.let { a ->
            for (i in 0 until a.length()) {
                // A non-object element throws here, and the outer catch turns that into null.
                val o = a.getJSONObject(i)
                // An unknown or missing card type falls back to MOVIE rather than rejecting the
                // card.
                val type = runCatching { MediaType.valueOf(o.optString("type", "MOVIE")) }.getOrDefault(MediaType.MOVIE)
                deck.add(MatchDeckCard(o.optString("id", ""), o.optString("title", ""), o.optInt("year", 0),
                    o.optString("poster", "").takeIf { it.isNotEmpty() }, o.optString("overview", ""), type))
            }
            // One card with a blank id or title rejects the whole event. A missing deck array
            // gives an empty deck instead.
            if (deck.any { it.id.isBlank() || it.title.isBlank() }) return null
        }
        val titleId = j.optString("titleId", "")
        val face = j.optInt("face", 0)
        // When absent, index is -1, face is 0 and at is 0.
        val index = j.optInt("index", -1)
        val at = j.optLong("at", 0)
        MatchEvent(type, device, code, titleId, verdict, deck, face, index, at)
    }
} catch (_: Exception) { null } }

/** Брокеры MQTT по умолчанию; обе стороны берут один список. */
fun matchBrokers(): List<MatchBroker> = listOf(
    MatchBroker("broker.hivemq.com", 8883, true),
    MatchBroker("broker.emqx.io", 8883, true),
    MatchBroker("broker.hivemq.com", 1883, false),
)

/** URI брокера для фабрики: `ssl://host:port` или `tcp://host:port`. */
fun matchBrokerUri(b: MatchBroker): String = (if (b.tls) "ssl://" else "tcp://") + b.host + ":" + b.port

/**
 * Задержка переподключения с экспоненциальным ростом и потолком: 1000 мс, каждый шаг ×2,
 * потолок 30000 мс. attempt<0 → 1000 мс; гигантский attempt не переполняет (clamp шагов до 5: 1→2→4→8→16→30 c).
 */
fun matchReconnectDelayMs(attempt: Int): Long {
    if (attempt < 0) return 1000L
    var d = 1000L
    // The loop runs at most five times, so a huge attempt cannot overflow. The fifth doubling
    // gives 32000 ms, which the cap cuts to 30000. For example, attempt 3 gives 8000 ms.
    for (i in 0 until attempt.coerceAtMost(5)) d *= 2
    return d.coerceAtMost(30000L)
}

/**
 * Взаимный матч по одному тайтлу: оба решения по [id] — WANT. [my] — мой набор,
 * [partner] — набор партнёра. Чистая функция — юнит-тестируема.
 */
fun matchIsMutualWant(my: Map<String, VerdictKind>, partner: Map<String, VerdictKind>, id: String): Boolean =
    my[id] == VerdictKind.WANT && partner[id] == VerdictKind.WANT

/**
 * Новые взаимные матчи ([alreadyMatched] исключает повторные алерты): id из [my], отвеченные и взаимные.
 * Чистая функция — юнит-тестируема.
 */
fun matchNewMatches(alreadyMatched: Set<String>, my: Map<String, VerdictKind>, partner: Map<String, VerdictKind>): List<String> =
    my.keys.filter { it !in alreadyMatched && matchIsMutualWant(my, partner, it) }

/**
 * Политика догонки: хосту при JOIN от другого устройства ([e.device] ≠ [myDevice]) переиграть
 * колоду для присоединившегося гостя. Решение вынесено в чистую функцию, чтобы покрыть тестами.
 */
fun matchHostReplaysOnJoin(isHost: Boolean, e: MatchEvent, myDevice: String): Boolean =
    isHost && e.type == MatchEventType.JOIN && e.device != myDevice

/** Новый 12-hex device id: [random] инжектится, чтобы тест seed'ил детерминированно. */
fun newMatchDeviceId(random: Random): String {
    val chars = "0123456789abcdef"
    // Each of the 12 characters is one of 16, giving 48 random bits.
    return buildString(12) { repeat(12) { append(chars[random.nextInt(16)]) } }
}

// ── Сводка фильтров персоны ──────────────────────────────────────────────────────

/**
 * Однострочная сводка активных фильтров из [Prefs] для шапки ленты: «Фильтры: боевик,
 * фантастика, только фильмы». Из жанров берутся первые два. Чистая функция — юнит-тестируема.
 */
fun matchFiltersSummary(prefs: Prefs): String {
    val parts = mutableListOf<String>()
    // With genres [a, b, c] and typeFilter MOVIE, the result is "Фильтры: a, b, только фильмы".
    if (prefs.genres.isNotEmpty()) parts.add(prefs.genres.take(2).joinToString(", "))
    when (prefs.typeFilter) {
        "MOVIE" -> parts.add("только фильмы")
        "SERIES" -> parts.add("только сериалы")
    }
    // An unrecognised typeFilter or context adds nothing.
    when (prefs.context) {
        "TOGETHER" -> parts.add("вдвоём")
        "BED" -> parts.add("перед сном")
        "ROAD" -> parts.add("в дорогу")
        "ALONE" -> parts.add("смотрю один")
        "FRIENDS" -> parts.add("с друзьями")
        "FAMILY" -> parts.add("с семьёй")
    }
    if (prefs.freeText.isNotBlank()) parts.add("по описанию")
    // If nothing is active, this returns a fixed "any" text rather than a bare prefix.
    return if (parts.isEmpty()) "Фильтры: любые" else "Фильтры: " + parts.joinToString(", ")
}

// ── Итоги вечера ─────────────────────────────────────────────────────────────

/** Короткий «тип» по топ-жанру — для блока итогов. null/неизвестный → нейтральный дефолт. */
fun statsTypeBlurb(topGenreRu: String?): String = when (topGenreRu) {
    "Мелодрама" -> "Вы верите в чувства — и в то, что они стоят целого фильма."
    "Фэнтези" -> "Вы выбираете сказку для взрослых: магия, легенды, походы."
    "Детектив" -> "Вы включаетесь, когда есть загадка и её надо распутать."
    "Вестерн" -> "Вам по душе простор, пыль и честная дуэль в финале."
    "Приключения" -> "Вы идёте за дорогой: новые миры важнее знакомых улиц."
    "Военное" -> "Вы смотрите про долг и цену — без пафоса и без вранья."
    "Мистика" -> "Вам интересно то, что не объясняется с первого взгляда."
    "Семейное" -> "Ваш вечер — это кто-то рядом и фильм, который не пугает."
    "Документальное" -> "Вы идёте за реальностью — она интереснее выдумки."
    "История" -> "Вы любите эпохи: костюмы, судьбы и время крупным планом."
    "Триллер" -> "Вам нужен саспенс — и чтобы оторваться было невозможно."
    "Детское" -> "В доме есть маленький зритель — и его вкус теперь ваш."
    "Боевик" -> "Вам нужен темп: погони, взрывы и герой, который не сдаётся."
    "Драма" -> "Вы идёте за чувством: истории, после которых хочется помолчать."
    "Ужасы" -> "Вы любите щекотать нервы — и включаете свет после титров."
    "Музыка" -> "Вам важнее ритм и настроение, чем сюжетные повороты."
    "Фантастика" -> "Вас тянет к большим идеям — космос, будущее, другие миры."
    "Криминал" -> "Вас манит изнанка: тёмные схемы и те, кто в них играет."
    "Комедия" -> "Вы лечитесь смехом и цените то, что можно пересмотреть."
    else -> "Вы берёте разное — и в этом ваш почерк: вкус шире одного жанра."
}

/** Taste axes computed from a list of titles. */
fun tasteAxes(items: List<TitleItem>): List<TasteAxis> =
    tasteAxes(
        TasteFacts(
            items.map { it.year },
            items.map { it.popularity },
            items.flatMap { it.genres },
            items.map { it.runtimeMin },
        )
    )

/**
 * Four taste axes (era, scale, mood, runtime), each a 0..1 value with a short hint.
 * An axis without usable data sits at 0.5; no data at all gives an empty list.
 */
fun tasteAxes(facts: TasteFacts): List<TasteAxis> {
    // The empty list only comes back when all four inputs are empty. If the lists are non-empty
    // but every value is filtered out below, the axes still come back, all at 0.5.
    if (facts.genres.isEmpty() && facts.years.isEmpty() && facts.popularity.isEmpty() &&
        facts.runtimes.isEmpty()
    ) return emptyList()

    // Era: mean year mapped from 1955..2017 onto 0..1.
    val years = facts.years.filter { it in 1900..2100 }
    // Years outside 1900..2100 are ignored. A mean of 1986 gives (1986 − 1955) / 62 = 0.5, and
    // anything after 2017 clamps to 1.
    val era = if (years.isEmpty()) 0.5f
    else ((years.average() - 1955.0) / 62.0).toFloat().coerceIn(0f, 1f)

    // Scale: mean log-popularity relative to ln(1000).
    val pops = facts.popularity.filter { it > 0.0 }
    val scale = if (pops.isEmpty()) 0.5f
    else {
        var sum = 0.0
        // Adding 1 before the log keeps scores near 0 for popularity close to 0. A mean of
        // ln(1000) gives 1. Popularity 30 gives ln 31 / ln 1000 ≈ 3.43 / 6.91 ≈ 0.50.
        for (p in pops) sum += ln(p + 1.0)
        (sum / pops.size / ln(1000.0)).toFloat().coerceIn(0f, 1f)
    }

    // Mood: share of dark genres.
    var total = 0
    var dark = 0
    for (g in facts.genres) {
        // Each genre occurrence counts, so a genre shared by many titles weighs more.
        total++
        if (tasteDarkGenres.contains(tasteGenreKey(g))) dark++
    }
    // No clamp is needed because dark never exceeds total.
    val mood = if (total == 0) 0.5f else dark.toFloat() / total

    // Runtime: mean minutes mapped from 85..150 onto 0..1.
    val runtimes = facts.runtimes.filter { it > 0 }
    // Non-positive runtimes are dropped. A mean of 117.5 min gives (117.5 − 85) / 65 = 0.5.
    val length = if (runtimes.isEmpty()) 0.5f
    else ((runtimes.average() - 85.0) / 65.0).toFloat().coerceIn(0f, 1f)

    // Axes always come in the order era, scale, mood, runtime.
    return listOf(
        TasteAxis(
            "Эпоха", "Классика", "Новинки", era,
            when {
                // The thresholds map back to mean years: 0.3 ≈ 1973.6, 0.5 = 1986, 0.7 ≈ 1998.4.
                era < 0.3f -> "чаще всего вы смотрите классику"
                era < 0.5f -> "скорее старое кино, чем новое"
                era < 0.7f -> "середина — 90-е и 2000-е"
                else -> "вы идёте за свежими релизами"
            }
        ),
        TasteAxis(
            "Масштаб", "Нишевое", "Массовое", scale,
            when {
                scale < 0.35f -> "вам интереснее редкое и малоизвестное"
                scale < 0.65f -> "хиты и ниша у вас в балансе"
                else -> "чаще берёте то, что у всех на слуху"
            }
        ),
        TasteAxis(
            "Настроение", "Светлое", "Тёмное", mood,
            when {
                mood < 0.35f -> "вечер у вас скорее лёгкий"
                mood < 0.65f -> "и светлое, и тёмное — по настроению"
                else -> "вас тянет к тёмным, напряжённым историям"
            }
        ),
        TasteAxis(
            "Хронометраж", "Короткое", "Долгое", length,
            when {
                // 0.35 is about 107.75 min, and 0.65 is about 127.25 min.
                length < 0.35f -> "короткие сеансы — и спать пораньше"
                length < 0.65f -> "обычный полный метр"
                else -> "вы любите длинные истории и не спешите"
            }
        ),
    )
}

/** Top [n] genres with positive score and their rounded percentage of the positive total. */
fun tasteGenreShares(v: TasteVector, n: Int = 5): List<Pair<String, Int>> {
    val positive = v.genreScores.filter { it.value > 0 }
    val total = positive.values.sum()
    // Only positive scores are summed, so total is 0 only when there are none, and this guard
    // prevents dividing by it.
    if (total <= 0) return emptyList()
    // Key order breaks ties so the output is stable. The total includes genres cut by take(n), and
    // rounding means shares need not add to 100; three equal genres give 33 each.
    return positive.entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(n)
        .map { it.key to Math.round(it.value * 100f / total) }
}

/** Director with the highest positive score (ties go to the alphabetically first), or null. */
fun tasteTopDirector(v: TasteVector): String? =
    v.directorScores.entries
        .filter { it.value > 0 }
        .maxWithOrNull(compareBy<Map.Entry<String, Int>> { it.value }.thenByDescending { it.key })
        ?.key

/** Top [n] tags with positive score, highest first, ties alphabetical. */
fun tasteTopTags(v: TasteVector, n: Int = 4): List<String> =
    v.tagScores.entries
        .filter { it.value > 0 }
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(n)
        .map { it.key }

/** Genre key with its first letter capitalized. */
fun tasteGenreLabel(key: String): String =
    key.replaceFirstChar { if (it.isLowerCase()) it.uppercase(Locale.ROOT) else it.toString() }

/**
 * Pure fn of pack age: fresh if fetchedAt > 0 and age < a week.
 * now/fetchedAt — ms since epoch; a clock behind fetchedAt (now < fetchedAt) counts as stale.
 */
fun imdbPackCacheFresh(fetchedAt: Long, now: Long): Boolean =
    fetchedAt > 0 && now >= fetchedAt && now - fetchedAt < IMDB_PACK_CACHE_TTL_MS

/** Update flow: a new version is found when remote versionCode > installed. */
fun isNewerVersion(remoteCode: Int, installedCode: Int): Boolean = remoteCode > installedCode

/** Update check rate limit: a check is due if none was made yet or >= 5 min passed since the last one. */
fun shouldCheckUpdate(lastMs: Long, nowMs: Long): Boolean = lastMs <= 0 || nowMs - lastMs >= UPDATE_CHECK_INTERVAL_MS

/**
 * Timestamp to store after an update check: success — nowMs (next check in 5 min);
 * failure — shifted back so the 5 min shouldCheckUpdate gate opens again in ~30 s.
 */
fun nextUpdateCheckStamp(nowMs: Long, ok: Boolean): Long =
    if (ok) nowMs else nowMs - (UPDATE_CHECK_INTERVAL_MS - UPDATE_RETRY_INTERVAL_MS)

/**
 * Preferred screen refresh rate: 0 (no preference) on screens up to 60 Hz; otherwise the
 * full rate while moving or recently idle, and 60 Hz after 2.5 s without motion.
 */
fun desiredRefreshRate(maxRate: Float, motionActive: Boolean, idleMs: Long): Float = when {
    // This is checked first, so screens at 60 Hz or below never request a rate, whatever the
    // motion state.
    maxRate <= 60f -> 0f
    motionActive || idleMs < REFRESH_IDLE_WINDOW_MS -> maxRate
    else -> REFRESH_IDLE_RATE
}

/** Need feed top-up: queue thin (< 10 ahead), fewer than 4 pages fetched in this pass and a source left. */
fun fillShouldContinue(ahead: Int, pagesFetched: Int, sourcesLeft: Boolean): Boolean =
    ahead < FILL_TARGET_AHEAD && pagesFetched < FILL_MAX_PAGES && sourcesLeft

/** Cascade fires once per fill when the buffer is below 3, sources are exhausted and a seed is available. */
fun cascadeShouldFire(
    buffer: Int,
    sourcesExhausted: Boolean,
    seedAvailable: Boolean,
    alreadyFiredThisFill: Boolean,
): Boolean = buffer < CASCADE_MIN_BUFFER && sourcesExhausted && seedAvailable && !alreadyFiredThisFill

/** Auto-prefetch: few cards left (<= 5), no fill in progress and a source left. */
fun shouldPrefetch(remaining: Int, busy: Boolean, anySourceLeft: Boolean): Boolean =
    remaining <= 5 && !busy && anySourceLeft

/** Smart expansion: runs when the queue is nearly dry (< 5). */
fun smartExpansionShouldRun(buffer: Int): Boolean = buffer < SMART_EXPANSION_MIN_BUFFER

/**
 * Swipe tilt (deg) from horizontal drag offset: 15° per full card width.
 */
fun swipeRotationDeg(offsetX: Float, widthPx: Float): Float =
    if (widthPx > 0f) offsetX / widthPx * SWIPE_ROTATION_DEG else 0f

/**
 * Horizontal drag threshold for commit swipe — 38.2% of card width.
 */
fun swipeThresholdPx(widthPx: Float): Float =
    if (widthPx > 0f) widthPx * SWIPE_THRESHOLD_FRACTION else 0f

/**
 * Damped vertical card movement during drag (0.3 of the vertical offset).
 */
fun swipeVisualY(offsetY: Float): Float = offsetY * SWIPE_Y_RESISTANCE

/** Glow color prefers the dark vibrant swatch; otherwise the dominant one. */
fun pickGlowColor(darkVibrant: Int?, dominant: Int?): Int? = darkVibrant ?: dominant
