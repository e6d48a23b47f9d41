package app.elnelio

import java.util.Locale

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

val TITLE_SIZE_LADDER_SP = listOf(22, 21, 20, 19, 18, 17, 16)

/**
 * Colors are ARGB with full alpha. NONE and INVALID share the same red.
 */
fun keyStatusUi(status: TmdbKeyStatus, service: String): KeyStatusUi = when (status) {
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

val DORAMA_LANGS = setOf("ko", "ja", "zh")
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
