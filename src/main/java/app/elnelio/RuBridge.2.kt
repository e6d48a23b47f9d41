package app.elnelio

import kotlin.math.abs

/* ----------------------------------------------------------- wiki ru-bridge */

const val RU_BRIDGE_MAX_ITEMS = 40
const val RU_BRIDGE_ROUNDS = 3
const val RU_BRIDGE_SEARCH_BUDGET = 8
const val RU_BRIDGE_MIN_OVERVIEW = 40
const val RU_BRIDGE_MAX_OVERVIEW = 640

/** Поисковый запрос для вики-моста: название + «фильм/сериал» и год, если он известен. */
fun ruBridgeQuery(title: String, year: Int, series: Boolean): String {
    val kind = if (series) "сериал" else "фильм"
    val q = title.trim()
    return if (year > 0) "$q $kind $year" else "$q $kind"
}

private val WIKI_DISAMBIGUATION_MARKERS = listOf(
    "многозначный термин", "страница значений", "список значений",
    "может означать", "неоднозначност"
)
private val WIKI_FILM_WORDS = listOf(
    "фильм", "картин", "кинолент", "боевик", "комеди", "драм", "триллер",
    "мелодрам", "фантастик", "фэнтези", "ужас", "хоррор", "детектив",
    "приключен", "мюзикл", "вестерн", "мульт", "аниме", "сериал", "экранизац"
)
private val WIKI_MOVIE_WORDS = listOf("фильм", "картин", "кинолент", "боевик", "лент")

private val LEADING_ARTICLES = listOf("the ", "a ", "an ")

/** 0 = точно не подходит (disambiguation и т.п.), больше = релевантнее. */
fun wikiCandidateScore(
    pageTitle: String,
    extract: String,
    year: Int,
    series: Boolean,
    originalTitle: String = "",
): Int {
    if (extract.isBlank() || isWikiDisambiguation(extract)) return 0
    // Без совпадения названия на языке оригинала статья — не про наш объект.
    if (originalTitle.isNotBlank() && !wikiTitleMatch(originalTitle, pageTitle, extract)) return 0
    val text = extract.lowercase()
    val title = pageTitle.lowercase()
    // A passed title match is worth a base point.
    var score = if (originalTitle.isNotBlank()) 1 else 0
    if (WIKI_FILM_WORDS.any { text.contains(it) }) score += 2
    if (!series) {
        if (WIKI_MOVIE_WORDS.any { text.contains(it) }) score += 1
    } else if (text.contains("сериал")) score += 1
    if (title.contains("(фильм") || title.contains("(сериал") || title.contains("(телесериал")) {
        score += 1
    }
    if (year > 0) {
        // This matches any four digits from 1900 to 2099, even inside a longer number.
        val years = Regex("(?:19|20)\\d{2}").findAll(extract)
            .mapNotNull { it.value.toIntOrNull() }.toList()
        // Годы в тексте есть: рядом с нашим — бонус, все далеко — штраф.
        if (years.isNotEmpty()) {
            // Any year within ±1 of ours adds 3. If the text has years but none are that close, 2
            // is subtracted. With no years in the text, nothing changes.
            score += if (years.any { abs(it - year) <= 1 }) 3 else -2
        }
    }
    // The floor keeps 0 meaning "reject"; penalties alone never make a score negative.
    return score.coerceAtLeast(0)
}

private fun normForMatch(s: String): String =
    s.lowercase()
        .replace(Regex("[«»\"'`()\\[\\]{}.,:;!?—–\\-]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * Название на языке оригинала (без ведущего артикля, не короче 3 символов)
 * должно входить в заголовок статьи или в её текст.
 */
fun wikiTitleMatch(
    originalTitle: String,
    pageTitle: String,
    extract: String,
): Boolean {
    var query = normForMatch(originalTitle)
    for (a in LEADING_ARTICLES) {
        // Each article is removed at most once, in list order. Input is already lowercased, so
        // case does not matter.
        if (query.startsWith(a)) query = query.removePrefix(a)
    }
    // Queries shorter than 3 characters, such as an article-only title, never match.
    if (query.length < 3) return false
    // The separator keeps the end of the title from running into the start of the extract.
    val target = "${normForMatch(pageTitle)} | ${normForMatch(extract)}"
    return target.contains(query)
}

fun isWikiDisambiguation(text: String): Boolean {
    val low = text.lowercase()
    return WIKI_DISAMBIGUATION_MARKERS.any { low.contains(it) }
}

/** Название статьи → чистое название фильма: «Матрица (фильм, 1999)» → «Матрица». */
fun cleanWikiTitle(pageTitle: String): String =
    pageTitle.replace(
        Regex("""\s*\((?:фильм|телефильм|сериал|телесериал|мультфильм)[^)]*\)\s*$""", RegexOption.IGNORE_CASE),
        "",
    ).trim()

fun cleanWikiExtract(raw: String, max: Int = RU_BRIDGE_MAX_OVERVIEW): String {
    val s = raw.replace(Regex("""\[\d+\]"""), "")   // сноски типа [1]
        .replace(Regex("""\s+"""), " ").trim()
    if (s.length <= max) return s
    val cut = s.take(max)
    val dot = cut.lastIndexOfAny(charArrayOf('.', '!', '?'))
    // Keep text up to the last sentence end only if it lies past the halfway point. With max 640,
    // a dot at index 400 keeps 401 characters; a dot at 200 gives a hard cut with "…".
    return if (dot > max / 2) cut.take(dot + 1) else cut.trimEnd() + "…"
}

/**
 * This covers the basic Cyrillic block U+0400–U+04FF.
 */
fun hasCyr(s: String): Boolean = s.any { it.code in 0x0400..0x04ff }

/** Карточке нужен ru-мост, если её title или overview не на кириллице. */
fun ruBridgeNeeds(t: TitleItem): Boolean =
    t.title.isNotBlank() && (!hasCyr(t.title) || !hasCyr(t.overview))
