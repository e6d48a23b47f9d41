package app.elnelio

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ключ-фри мост: русское название и описание из Wikipedia для карточек без русского слоя.
 *
 * Цепочка: английская Wikipedia (ru-langlinks) → русский intro-extract; если ссылки нет —
 * ru-поиск по запросу из заголовка, года и типа. Нужен только честный UA по правилам Wikimedia.
 */
object RuBridge {

    private const val UA = "ElneLio/1.5 (Android; keyless ru-bridge)"
    private const val GAP_MS = 250L
    private const val RETRY_PAUSE_MS = 1500L

    /** Таймауты под пакетные запросы. */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private fun api(lang: String, params: String): String =
        "https://$lang.wikipedia.org/w/api.php?format=json&formatversion=2&$params"

    /**
     * Не более двух попыток: повтор через паузу только после 429 или сбоя сети/разбора;
     * прочие отказы — тихий null.
     */
    private fun getJson(url: String): JSONObject? {
        repeat(2) { attempt ->
            try {
                val req = Request.Builder()
                    .url(url)
                    .header("User-Agent", UA)
                    .header("Accept", "application/json")
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (resp.code != 429) {
                        // Non-429 failures are not retried.
                        if (!resp.isSuccessful) return null
                        return JSONObject(resp.body?.string() ?: return null)
                    }
                    // A second 429 gives up; a first one falls through to the pause and retries.
                    if (attempt != 0) return null
                }
            } catch (_: Exception) {
                if (attempt != 0) return null
            }
            // Reached only after a 429 or an exception on the first attempt; an interrupted pause
            // ends with null rather than a retry.
            try { Thread.sleep(RETRY_PAUSE_MS) } catch (_: InterruptedException) { return null }
        }
        return null
    }

    private fun quote(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Карта «запрошенный заголовок → итоговый» по normalized и redirects; цепочка
     * нормализация → редирект сводится к конечному заголовку.
     */
    private fun redirectMap(q: JSONObject?): Map<String, String> {
        val map = HashMap<String, String>()
        q?.optJSONArray("normalized")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                map[o.optString("from")] = o.optString("to")
            }
        }
        q?.optJSONArray("redirects")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val from = o.optString("from")
                val to = o.optString("to")
                // Keys that already point at this redirect's source are collected before the put,
                // so normalized "a"→"B" followed by redirect "B"→"C" leaves both "a"→"C" and
                // "B"→"C".
                val chained = map.entries.filter { it.value == from }.map { it.key }
                map[from] = to
                for (key in chained) map[key] = to
            }
        }
        return map
    }

    private fun JSONObject.pages(): JSONArray? = optJSONObject("query")?.optJSONArray("pages")

    /** Пакет английских заголовков → { enTitle: ruTitle }, пачками по 40. */
    fun langlinksRu(titles: List<String>): Map<String, String> {
        if (titles.isEmpty()) return emptyMap()
        val out = HashMap<String, String>()
        for (part in titles.chunked(40)) {
            val joined = part.joinToString("|")
            val json = getJson(
                api("en", "action=query&prop=langlinks&lllang=ru&redirects=1&titles=${quote(joined)}")
            ) ?: continue
            val pages = json.pages() ?: continue
            val redirects = redirectMap(json.optJSONObject("query"))
            for (i in 0 until pages.length()) {
                val page = pages.optJSONObject(i) ?: continue
                val links = page.optJSONArray("langlinks") ?: continue
                val first = links.optJSONObject(0) ?: continue
                val ruTitle = first.optString("title")
                // Keyed by the page title the API returns and, through the normalized and redirects
                // map, by each requested string that led to it.
                if (ruTitle.isBlank()) continue
                val pageTitle = page.optString("title")
                out[pageTitle] = ruTitle
                for ((from, to) in redirects) if (to == pageTitle) out[from] = ruTitle
            }
            // The pause also follows the last batch. It blocks the thread, which enrich runs on
            // Dispatchers.IO.
            Thread.sleep(GAP_MS)
        }
        return out
    }

    /** Пакет русских заголовков → { ruTitle: intro-extract }, с мэпом редиректов. */
    fun extractsRu(titles: List<String>): Map<String, String> {
        if (titles.isEmpty()) return emptyMap()
        val out = HashMap<String, String>()
        // Twenty titles per request, since exintro extracts are returned for at most twenty pages
        // per call.
        for (part in titles.chunked(20)) {
            val joined = part.joinToString("|")
            val json = getJson(
                api("ru", "action=query&prop=extracts&exintro=1&explaintext=1&redirects=1&titles=${quote(joined)}")
            ) ?: continue
            val pages = json.pages() ?: continue
            val redirects = redirectMap(json.optJSONObject("query"))
            for (i in 0 until pages.length()) {
                val page = pages.optJSONObject(i) ?: continue
                val extract = page.optString("extract")
                if (extract.isBlank()) continue
                val pageTitle = page.optString("title")
                out[pageTitle] = extract
                // Экстракт, найденный по редиректу, привязать к исходной просьбе тоже.
                for ((from, to) in redirects) if (to == pageTitle) out[from] = extract
            }
            Thread.sleep(GAP_MS)
        }
        return out
    }

    /** Русский полнотекстовый поиск: первые limit заголовков. Пустой список при отказе сети. */
    fun searchRu(query: String, limit: Int = 3): List<String> {
        val json = getJson(
            api("ru", "action=query&list=search&srlimit=$limit&srsearch=${quote(query)}")
        ) ?: return emptyList()
        val arr = json.optJSONObject("query")?.optJSONArray("search") ?: return emptyList()
        // Blank titles are dropped, so the list can be shorter than limit.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("title")?.takeIf(String::isNotBlank) }
    }

    /** Чистка экстракта + гейт по оценке кандидата; при проходе кладёт hit. */
    fun accept(
        pageTitle: String,
        extract: String,
        item: TitleItem,
        into: MutableMap<String, RuBridgeHit>,
    ): Boolean {
        val clean = cleanWikiExtract(extract)
        // Extracts shorter than 40 characters after cleaning are rejected before scoring.
        if (clean.length < RU_BRIDGE_MIN_OVERVIEW) return false
        if (wikiCandidateScore(pageTitle, clean, item.year, item.type == MediaType.SERIES, item.title) < 4) return false
        val title = cleanWikiTitle(pageTitle)
        // Both the title and the text must contain Cyrillic, so an English page that scored well
        // is still rejected.
        if (title.isBlank() || !hasCyr(title) || !hasCyr(clean)) return false
        into[item.id] = RuBridgeHit(item.id, title, clean)
        return true
    }

    /**
     * Добрать русский слой карточкам, которым он нужен (ruBridgeNeeds), не более 40 за прогон.
     * EN-langlinks батчатся, ru-поиск идёт по одной карточке и ограничен 8 поисками с результатом.
     */
    suspend fun enrich(
        items: List<TitleItem>,
    ): Map<String, RuBridgeHit> = withContext(Dispatchers.IO) {
        val hits = LinkedHashMap<String, RuBridgeHit>()
        val targets = items.filter(::ruBridgeNeeds).take(RU_BRIDGE_MAX_ITEMS)
        if (targets.isEmpty()) return@withContext hits

        // 1) EN-langlinks батчем → { enTitle: ruTitle } → русский extract.
        val needTitle = targets.filter { !hasCyr(it.title) }
        val enTitles = needTitle.map { it.title.trim() }.filter(String::isNotEmpty).distinct()
        val langlinkMap = langlinksRu(enTitles)
        if (langlinkMap.isNotEmpty()) {
            val extracts = extractsRu(langlinkMap.values.distinct())
            for (item in targets) {
                // Trimmed to match how enTitles were built.
                val ruTitle = langlinkMap[item.title.trim()] ?: continue
                val extract = extracts[ruTitle] ?: continue
                accept(ruTitle, extract, item, hits)
            }
        }

        // 2) Лишь не добитые: ru-search + extract, бюджет тратится только на непустой поиск.
        var left = RU_BRIDGE_SEARCH_BUDGET
        for (item in targets) {
            if (left <= 0) break
            // Items already filled from langlinks skip the search.
            if (item.id in hits.keys) continue
            val query = ruBridgeQuery(item.title, item.year, item.type == MediaType.SERIES)
            val titles = searchRu(query, 3)
            // The pause runs after every search, including empty ones.
            delay(GAP_MS)
            if (titles.isEmpty()) continue
            val extracts = extractsRu(titles)
            // The budget is spent once the search returns titles, even if no extract then passes.
            left--
            var bestTitle: String? = null
            // With a strict ">" a candidate needs at least 4, the same threshold accept applies.
            var bestScore = 3 // ниже порога не берём вообще
            for (title in titles) {
                val cand = extracts[title] ?: continue
                val score = wikiCandidateScore(title, cleanWikiExtract(cand), item.year, item.type == MediaType.SERIES, item.title)
                if (score > bestScore) { bestScore = score; bestTitle = title }
            }
            bestTitle?.let { accept(it, extracts[it].orEmpty(), item, hits) }
        }
        hits
    }
}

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
