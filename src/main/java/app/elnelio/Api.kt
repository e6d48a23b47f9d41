/*
 * Fetches film and series metadata over blocking OkHttp GETs and turns JSON from Cinemeta, TVMaze,
 * TMDB, OMDb and Wikidata into TitleItem, TrailerVideo, WatchProvider and rating records; it also
 * reads an update feed and streams an APK to disk. Network and HTTP failures come back as null,
 * false or empty results rather than exceptions. Most fetches go through getJson, getJsonArray or
 * getText, while some TMDB calls go through getJsonResilient, which retries via resilientCall and
 * reports to the shared tmdbBreaker. fetchCatalog pulls all three catalogs in a fixed order and
 * merges duplicates by id or by type, normalized name and year. The paged functions return one
 * ProviderPage per call for callers that page on their own.
 */
package app.elnelio

import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** --- API --- */
object Api {
    /**
     * General metadata client used by getJson, getJsonArray, getText, getJsonResilient and both
     * key probes; it allows 15 s to connect and 25 s per read, and follows redirects.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Update-feed client: short timeouts, separate from the general metadata client. */
    private val feedClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Returns the raw body of the update feed, or null on a non-2xx status, a missing body, a
     * malformed URL or a network error; nothing is parsed here. The URL is trimmed first, and the
     * no-cache headers ask intermediaries not to serve a stale copy. It uses feedClient, so a slow
     * server is dropped after 5 s to connect or 5 s between reads.
     */
    fun fetchUpdateFeed(url: String): String? {
        return try {
            val request = Request.Builder()
                .url(url.trim())
                .header("User-Agent", "ElneLio/1.4 (Android)")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache")
                .build()
            // use closes the response, and with it the connection, whether or not the body was
            // read.
            feedClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Exception) {
            null
        }
    }

    // APK download: its own client with a longer read timeout.
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Streams the APK at [url] to [dest].
     * [onProgress] receives (bytesRead, total); total is -1 when Content-Length is absent. Returns false on
     * any network/IO failure, an empty download, or a short read (received < Content-Length)
     * so [dest] is never trusted as a complete APK.
     */
    fun downloadUpdateApk(url: String, dest: File, onProgress: (Long, Long) -> Unit): Boolean {
        return try {
            // The request URL comes from feedRequestUrl given the current time in milliseconds,
            // not from url directly; the same no-cache headers as fetchUpdateFeed follow.
            val request = Request.Builder()
                .url(feedRequestUrl(url, System.currentTimeMillis()))
                .header("User-Agent", "ElneLio/1.4 (Android)")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache")
                .build()
            downloadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                // A return inside these inline use blocks leaves downloadUpdateApk itself, and use
                // still closes the response on the way out.
                val body = response.body ?: return false
                val total = body.contentLength() // -1 when Content-Length is absent
                body.byteStream().use { input ->
                    var got = 0L
                    // Opening dest for writing replaces any earlier contents; when the download
                    // fails, whatever was written stays in the file.
                    dest.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        // Copies in 64 KiB chunks until read returns -1 and reports the running
                        // total after every chunk; the callback runs on the downloading thread.
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            got += n
                            // Example: with Content-Length 200000 and full reads, callbacks arrive
                            // at 65536, 131072, 196608 and 200000, and the result is true; if the
                            // stream ends at 196608 the result is false. With total -1 or 0, any
                            // non-empty file passes.
                            onProgress(got, total)
                        }
                    }
                    // A short download (never reached `total`) must not pass as success.
                    dest.length() > 0 && (total <= 0 || got == total)
                }
            }
        } catch (e: Exception) {
            // Any exception ends as false, including an IOException while writing dest and one
            // thrown by onProgress.
            false
        }
    }

    /**
     * Blocking GET that parses the body as one JSON object. It returns null for a non-2xx status,
     * a missing body, unparsable JSON or a network error. It does no retries and bypasses
     * tmdbBreaker, so TMDB calls made through it are not counted by the breaker.
     */
    private fun getJson(url: String): JSONObject? {
        return try {
            val request = Request.Builder().url(url).header("User-Agent", "ElneLio/1.0 (Android)").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                JSONObject(body)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same as getJson, but for endpoints whose top level is a JSON array, such as TVMaze /shows
     * pages and the IMDb pack.
     */
    private fun getJsonArray(url: String): JSONArray? {
        return try {
            val request = Request.Builder().url(url).header("User-Agent", "ElneLio/1.0 (Android)").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                JSONArray(body)
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Shared breaker for the single TMDB host (api.themoviedb.org) across every call site in
     *  this object. */
    val tmdbBreaker = CircuitBreaker { System.currentTimeMillis() }

    /**
     * GET JSON через [breaker] с повторами: 429/5xx и сетевые ошибки — повторяемые
     * (Retry-After учитывается), прочие 4xx — промах без повторов.
     */
    fun getJsonResilient(url: String, breaker: CircuitBreaker, tag: String): JSONObject? =
        resilientCall(breaker, tag) { _ ->
            var retryable = true
            // status stays -1 when execute throws before any response arrives, and Retryable then
            // carries that -1.
            var status = -1
            var retryAfterMs: Long? = null
            var text: String? = null
            try {
                val request = Request.Builder().url(url).header("User-Agent", "ElneLio/1.3 (Android)").build()
                // The when below decides whether this attempt may be retried: success and ordinary
                // 4xx give false, while 429 and 5xx give true. retryable starts as true, so an
                // exception from execute or from reading the body leaves the attempt retryable.
                retryable = client.newCall(request).execute().use { response ->
                    status = response.code
                    when {
                        response.isSuccessful -> { text = response.body?.string(); false }
                        status != 429 && status < 500 -> false
                        else -> {
                            // Retry-After is read only as whole seconds and converted to ms, so
                            // "3" becomes 3000; an HTTP-date or a missing header gives null.
                            retryAfterMs = response.header("Retry-After")?.toLongOrNull()?.let { it * 1000 }
                            true
                        }
                    }
                }
            } catch (e: Exception) {
                // сеть/IO: попытка остаётся повторяемой
            }
            // Decision table: body text present gives Ok; no text but retryable gives Retryable;
            // no text and not retryable gives Miss. A 2xx whose body is null therefore becomes
            // Miss, not Ok.
            val body = text
            val outcome: ResilienceOutcome<JSONObject?> = if (body != null) {
                // An unparsable 2xx body still counts as Ok(null): the breaker records a success
                // and the caller gets null.
                val json = try { JSONObject(body) } catch (e: Exception) { null }
                ResilienceOutcome.Ok(json)
            } else if (retryable) {
                ResilienceOutcome.Retryable(status, retryAfterMs)
            } else {
                ResilienceOutcome.Miss
            }
            outcome
        }

    /** До трёх попыток [attempt] с backoff; успех/провал докладываются в [breaker]. */
    fun <T> resilientCall(breaker: CircuitBreaker, tag: String, attempt: (Int) -> ResilienceOutcome<T>): T? {
        // The breaker is asked once per call, before the first attempt, and retries inside the
        // loop do not ask it again. When the breaker is open, no attempt runs.
        if (!breaker.allowRequest()) {
            AppLog.add("breaker", "$tag: skipped, breaker OPEN")
            return null
        }
        var attemptNo = 0
        while (true) {
            // attemptNo starts at 0 and is passed to attempt so the lambda can vary what it does;
            // getJsonResilient ignores it.
            when (val outcome = attempt(attemptNo)) {
                is ResilienceOutcome.Ok -> {
                    // The state is read before onSuccess, because onSuccess can move a HALF_OPEN
                    // breaker to CLOSED and the log line needs to know this call was a probe.
                    val wasProbe = breaker.state == CircuitBreaker.State.HALF_OPEN
                    breaker.onSuccess()
                    if (wasProbe) AppLog.add("breaker", "$tag: probe ok, breaker CLOSED")
                    return outcome.value
                }
                // A Miss (a non-retryable 4xx or no body) returns null without touching the
                // breaker, so a bad id or bad key never counts toward opening it.
                ResilienceOutcome.Miss -> return null
                is ResilienceOutcome.Retryable -> {
                    // Attempts 0, 1 and 2 run. When the third one (attemptNo 2) is still
                    // retryable, exactly one failure is reported for the whole call, not one per
                    // attempt.
                    if (attemptNo >= 2) {
                        // before is kept so the log can show a transition when onFailure changes
                        // the state, for example CLOSED to OPEN.
                        val before = breaker.state
                        breaker.onFailure()
                        AppLog.add("breaker",
                            "$tag: call failed after retries (http ${outcome.status}), consecutive failures=" +
                                "${breaker.consecutiveFailures}" +
                                (if (breaker.state != before) " -> breaker ${breaker.state}" else ""))
                        return null
                    }
                    try {
                        // backoffDelayMs gets the zero-based attempt number and the server's
                        // Retry-After in ms (or null); the calling thread blocks for the delay it
                        // returns.
                        Thread.sleep(backoffDelayMs(attemptNo, outcome.retryAfterMs))
                    } catch (e: InterruptedException) {
                        // An interrupt during backoff gives up at once with null and reports
                        // nothing to the breaker.
                        return null
                    }
                    attemptNo++
                }
            }
        }
    }

    // TMDB — genre id → английское название
    private val tmdbGenres = mapOf(
        16 to "Animation", 28 to "Action", 12 to "Adventure", 35 to "Comedy", 80 to "Crime",
        99 to "Documentary", 18 to "Drama", 10751 to "Family", 14 to "Fantasy", 36 to "History",
        27 to "Horror", 10402 to "Music", 9648 to "Mystery", 10749 to "Romance", 878 to "Sci-Fi",
        10770 to "TV Movie", 53 to "Thriller", 10752 to "War", 37 to "Western",
        10759 to "Action", 10762 to "Family", 10763 to "News", 10764 to "Reality", 10765 to "Sci-Fi",
        10766 to "Drama", 10767 to "Talk", 10768 to "War"
    )

    /** TMDB genre ids by RU name: (movie id, tv id); -1 ⇒ TMDB has no equivalent genre. */
    private val tmdbGenreIdsByRu = mapOf(
        "боевик" to (28 to 10759),
        "приключения" to (12 to 10759),
        "комедия" to (35 to 35),
        "криминал" to (80 to 80),
        "документальное" to (99 to 99),
        "драма" to (18 to 18),
        "семейное" to (10751 to 10751),
        "детское" to (10751 to 10762),
        "фэнтези" to (14 to 10765),
        "история" to (36 to -1),
        "ужасы" to (27 to 9648),
        "музыка" to (10402 to -1),
        "детектив" to (9648 to 9648),
        "мелодрама" to (10749 to 18),
        "фантастика" to (878 to 10765),
        "телефильм" to (10770 to -1),
        "триллер" to (53 to 9648),
        "военное" to (10752 to 10768),
        "вестерн" to (37 to -1),
        "мистика" to (9648 to 9648),
        "война и политика" to (10752 to 10768)
    )

    // --- Metadata providers ---
    // Cinemeta (Stremio) + TVMaze — без ключа.

    private fun strList(o: JSONObject, key: String): List<String> {
        // Collects the non-blank strings from a JSON array under key. A missing key or a value
        // that is not an array gives an empty list, and non-string elements arrive in their string
        // form through optString.
        val out = ArrayList<String>()
        val arr = o.optJSONArray(key) ?: return out
        for (i in 0 until arr.length()) { val v = arr.optString(i); if (v.isNotBlank()) out.add(v) }
        return out
    }

    /**
     * Takes the first run of digits anywhere in the text: "142 min" gives 142, "" gives 0, and "2h
     * 10min" gives 2.
     */
    private fun parseRuntimeMin(s: String): Int = Regex("(\\d+)").find(s)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /**
     * Maps one Cinemeta catalog response (its metas array) to TitleItems. Entries without a
     * tt-prefixed id are skipped, as are those isAnimated flags by genre. The type is SERIES when
     * the entry says series, otherwise fallbackType.
     */
    private fun parseCinemetaCatalog(json: JSONObject, fallbackType: MediaType): List<TitleItem> {
        val out = mutableListOf<TitleItem>()
        val arr = json.optJSONArray("metas") ?: return out
        // currentYear is read once per call. isNew is true for this year and the previous one, so
        // a missing year (0) is never new.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            // imdb_id wins and id is only a fallback; either way the id must start with tt to pass
            // the next check.
            val id = m.optString("imdb_id").ifBlank { m.optString("id") }
            if (!id.startsWith("tt")) continue
            // Some entries use genre instead of genres, so the second key is tried only when the
            // first yields nothing.
            val genres = strList(m, "genres").ifEmpty { strList(m, "genre") }
            if (isAnimated(genres)) continue // фикс-фильтр мульти/аниме, узнаём сразу
            val trailersArr = m.optJSONArray("trailers")
            // Only the first trailer is kept, and its source field is taken as the YouTube key; a
            // blank value becomes null below.
            val firstTrailer = if (trailersArr != null && trailersArr.length() > 0) trailersArr.optJSONObject(0) else null
            val trailerYt = firstTrailer?.optString("source")
            val year = m.optString("year").toIntOrNull() ?: 0
            // director and country may be an array (its first element is taken) or a plain string;
            // when the key is absent, optString gives an empty string.
            val directorStr = m.optJSONArray("director")?.optString(0) ?: m.optString("director")
            val countryStr = m.optJSONArray("country")?.optString(0) ?: m.optString("country")
            // Cinemeta отдаёт имя языка ("Korean"), а не ISO-код; если не распознано — язык по стране.
            val language = languageNameToIso(m.optString("language")).ifBlank { countryToIsoLang(countryStr) }
            out += TitleItem(
                id = id,
                type = if (m.optString("type") == "series") MediaType.SERIES else fallbackType,
                title = m.optString("name"),
                overview = m.optString("description"),
                year = year,
                runtimeMin = parseRuntimeMin(m.optString("runtime")),
                genres = genres,
                rating = m.optString("imdbRating").toDoubleOrNull() ?: 0.0,
                ratingSource = "IMDb",
                popularity = m.optDouble("popularity", 0.0),
                poster = m.optString("poster").takeIf { it.isNotBlank() },
                trailerYt = trailerYt?.takeIf { it.isNotBlank() },
                source = "cinemeta",
                isNew = year >= currentYear - 1,
                origLang = language,
                director = directorStr,
            )
        }
        return out
    }

    /**
     * Fetches 17 Cinemeta catalogs one after another: the movie top list at skip 0, 100 and 200,
     * the series top list at skip 0 and 100, and six genre tops for each kind. A failed catalog is
     * skipped, so the result holds whatever succeeded, possibly with the same title several times;
     * fetchCatalog merges those.
     */
    private fun fetchCinemeta(): List<TitleItem> {
        val out = mutableListOf<TitleItem>()
        val urls = mutableListOf(
            "https://v3-cinemeta.strem.io/catalog/movie/top.json",
            "https://v3-cinemeta.strem.io/catalog/series/top.json",
            "https://v3-cinemeta.strem.io/catalog/movie/top/skip=100.json",
            "https://v3-cinemeta.strem.io/catalog/series/top/skip=100.json",
            "https://v3-cinemeta.strem.io/catalog/movie/top/skip=200.json"
        )
        for (g in listOf("Drama", "Comedy", "Thriller", "Action", "Horror", "Romance")) {
            urls.add("https://v3-cinemeta.strem.io/catalog/movie/top/genre=$g.json")
            urls.add("https://v3-cinemeta.strem.io/catalog/series/top/genre=$g.json")
        }
        for (u in urls) {
            val json = getJson(u) ?: continue
            // The catalog kind comes from the URL path and only applies when an entry omits its
            // own type.
            val fallbackType = if (u.contains("/series/")) MediaType.SERIES else MediaType.MOVIE
            out.addAll(parseCinemetaCatalog(json, fallbackType))
        }
        return out
    }

    /**
     * Removes anything shaped like a tag and decodes four common entities, so "<p>A &amp; B</p>"
     * becomes "A & B"; other entities stay as written.
     */
    private fun stripHtml(s: String): String =
        s.replace(Regex("<[^>]+>"), "").replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").trim()

    /** Парсер страниц TVMaze (/shows?page=N). */
    internal fun parseTvmazeShows(arr: JSONArray): List<TitleItem> {
        val out = mutableListOf<TitleItem>()
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Every entry becomes a SERIES, and shows typed Animation or with animated genres are
        // dropped before any other work.
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val genres = strList(s, "genres")
            val typeStr = s.optString("type")
            if (typeStr.equals("Animation", ignoreCase = true) || isAnimated(genres)) continue // мульт/аниме отсекаем сразу
            // The IMDb id from externals becomes the item id when it starts with tt. Otherwise the
            // id is tvmaze:<numeric id>, and fetchCatalog can then match it with other sources
            // only by name and year.
            val imdb = s.optJSONObject("externals")?.optString("imdb")?.takeIf { it.startsWith("tt") }
            val image = s.optJSONObject("image")
            // The year is the first four characters of premiered; a missing or short date gives 0.
            val year = s.optString("premiered").take(4).toIntOrNull() ?: 0
            // runtimeMin prefers averageRuntime, then runtime, then 0. popularity is weight / 10,
            // so 87 gives 8.7. The poster prefers the original image over the medium one.
            out += TitleItem(
                id = imdb ?: "tvmaze:${s.optInt("id")}",
                type = MediaType.SERIES, // TVMaze = сериалы и ТВ-шоу (включая реалити/ток-шоу)
                title = s.optString("name"),
                overview = stripHtml(s.optString("summary")),
                year = year,
                runtimeMin = s.optInt("averageRuntime", s.optInt("runtime", 0)),
                genres = genres,
                rating = s.optJSONObject("rating")?.optDouble("average", 0.0) ?: 0.0,
                ratingSource = "TVMaze",
                popularity = s.optInt("weight", 0) / 10.0,
                poster = image?.optString("original")?.takeIf { it.isNotBlank() }
                    ?: image?.optString("medium")?.takeIf { it.isNotBlank() },
                source = "tvmaze",
                isNew = year >= currentYear - 1,
                srcType = typeStr, // тип шоу TVMaze: "Scripted" / "Reality" / "Talk Show"
                origLang = languageNameToIso(s.optString("language")), // TVMaze language — полноценное имя языка
            )
        }
        return out
    }

    /**
     * Reads TVMaze /shows pages 0, 1 and 2 in order and stops at the first page that fails, so a
     * failure on page 1 also skips page 2.
     */
    private fun fetchTvMaze(): List<TitleItem> {
        val out = mutableListOf<TitleItem>()
        for (page in 0..2) {
            val arr = getJsonArray("https://api.tvmaze.com/shows?page=$page") ?: break
            out += parseTvmazeShows(arr)
        }
        return out
    }

    // --- Paged providers: по одной странице за вызов ---
    // Те же URL/парсеры, что и в fetchCatalog.

    /** URL страницы общего топа Cinemeta. */
    fun cinemetaWellUrl(kind: String, genre: String?, skip: Int): String =
        buildString {
            // Example: kind "series", genre "Sci-Fi" and skip 100 give
            // series/top/genre=Sci-Fi&skip=100.json after the host. Kind "movie" with no genre and
            // skip 100 gives movie/top/skip=100.json.
            append("https://v3-cinemeta.strem.io/catalog/")
            append(if (kind == "series") "series" else "movie")
            append("/top")
            // URLEncoder writes spaces as +, which is replaced with %20 so the value stays inside
            // the path segment; "Science Fiction" becomes Science%20Fiction. Any kind other than
            // "series" is treated as movie.
            if (!genre.isNullOrBlank()) append("/genre=").append(java.net.URLEncoder.encode(genre.trim(), "UTF-8").replace("+", "%20"))
            if (skip > 0) {
                // С жанром skip добавляется через «&» к сегменту genre=…, без жанра — отдельным сегментом.
                if (!genre.isNullOrBlank()) append("&skip=").append(skip) else append("/skip=").append(skip)
            }
            append(".json")
        }

    /**
     * Returns one Cinemeta page as a ProviderPage; totalPages is passed through from the caller,
     * not read from the response. The result is null only when the request or the JSON parse
     * fails, and an empty page is an empty list.
     */
    fun cinemetaPage(kind: String, genre: String?, skip: Int, totalPages: Int): ProviderPage? {
        val json = getJson(cinemetaWellUrl(kind, genre, skip)) ?: return null
        val type = if (kind == "series") MediaType.SERIES else MediaType.MOVIE
        return ProviderPage(parseCinemetaCatalog(json, type), totalPages)
    }

    /**
     * Returns one TVMaze /shows page; as with cinemetaPage, the total comes from the caller.
     */
    fun tvmazePage(page: Int, totalPages: Int): ProviderPage? {
        val arr = getJsonArray("https://api.tvmaze.com/shows?page=$page") ?: return null
        return ProviderPage(parseTvmazeShows(arr), totalPages)
    }

    /**
     * Проверка TMDB-ключа (запрос /configuration): OK — ключ принят, INVALID — пустой ключ
     * или ответ 401/403, UNREACHABLE — сеть или прочие ошибки.
     */
    fun checkTmdbKey(key: String): TmdbKeyCheck {
        // A blank key is rejected without any request.
        if (key.isBlank()) return TmdbKeyCheck.INVALID
        return try {
            val request = Request.Builder()
                .url("https://api.themoviedb.org/3/configuration?api_key=${java.net.URLEncoder.encode(key.trim(), "UTF-8")}")
                .header("User-Agent", "ElneLio/1.0 (Android)")
                .build()
            // Only the status is inspected: 2xx gives OK, 401 or 403 gives INVALID, and anything
            // else, such as 429 or 5xx, gives UNREACHABLE.
            client.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> TmdbKeyCheck.OK
                    response.code == 401 || response.code == 403 -> TmdbKeyCheck.INVALID
                    else -> TmdbKeyCheck.UNREACHABLE
                }
            }
        } catch (e: Exception) { TmdbKeyCheck.UNREACHABLE }
    }

    // --- TMDB ---

    data class TmdbFindResult(val title: String, val overview: String, val tmdbId: Int, val genreIds: List<Int>,
                              val origLang: String = "")

    /** URL поиска TMDB `/find/{imdb_id}` (ru-RU). */
    fun tmdbFindUrl(key: String, imdbId: String): String {
        /**
         * Both the imdb id and the key are trimmed and URL-encoded, and the lookup asks for
         * Russian text.
         */
        return "https://api.themoviedb.org/3/find/" +
            java.net.URLEncoder.encode(imdbId.trim(), "UTF-8") +
            "?api_key=" + java.net.URLEncoder.encode(key.trim(), "UTF-8") +
            "&language=ru-RU&external_source=imdb_id"
    }

    /**
     * Takes the first movie result, then the first TV result, and returns null when neither exists
     * or the request fails. When an id matches both a movie and a series, the movie wins.
     */
    fun tmdbFindByImdbId(key: String, imdbId: String): TmdbFindResult? {
        val url = tmdbFindUrl(key, imdbId)
        val json = getJson(url) ?: return null
        val movies = json.optJSONArray("movie_results")
        val movie = movies?.optJSONObject(0)
        if (movie != null) return TmdbFindResult(movie.optString("title"), movie.optString("overview"), movie.optInt("id"), idsOf(movie), origLang = movie.optString("original_language"))
        val tv = json.optJSONArray("tv_results")?.optJSONObject(0)
        if (tv != null) return TmdbFindResult(tv.optString("name"), tv.optString("overview"), tv.optInt("id"), idsOf(tv), origLang = tv.optString("original_language"))
        return null
    }

    /**
     * Reads genre_ids as ints. A missing array gives an empty list, and non-numeric entries become
     * 0 through optInt.
     */
    private fun idsOf(obj: JSONObject): List<Int> {
        val arr = obj.optJSONArray("genre_ids") ?: return emptyList()
        val out = mutableListOf<Int>()
        for (i in 0 until arr.length()) out.add(arr.optInt(i))
        return out
    }

    /**
     * Returns the TMDB id from /find, or null when nothing matched or the id is not positive. This
     * costs one request through getJson, which the breaker does not count.
     */
    fun tmdbIdByImdbId(key: String, imdbId: String): Int? {
        val r = tmdbFindByImdbId(key, imdbId) ?: return null
        return r.tmdbId.takeIf { it > 0 }
    }

    /**
     * Fetches the IMDb pack as a top-level JSON array; any failure gives null.
     */
    fun fetchImdbPackArray(): JSONArray? =
        getJsonArray("https://packs.example/imdb_pack.json")

    /**
     * TitleItem из ответа /find (+ необязательные details): id — imdb-id пакета,
     * tmdbId — из разобранной карточки, иначе id результата find.
     */
    fun parseTmdbFindItem(j: JSONObject, entry: ImdbPackEntry, details: JSONObject? = null): TitleItem? {
        // entry.isTv decides which result array is read, so a TV entry never falls back to movie
        // results.
        val arr = j.optJSONArray(if (entry.isTv) "tv_results" else "movie_results") ?: return null
        val o = arr.optJSONObject(0) ?: return null
        val base = parseTmdbItem(o, if (entry.isTv) "tv" else "movie",
            if (entry.isTv) MediaType.SERIES else MediaType.MOVIE, details) ?: return null
        val findId = o.optInt("id")
        // The pack's imdb id replaces whatever id parseTmdbItem built, so the item keeps the
        // pack's key even when details had no imdb id.
        return base.copy(
            id = entry.imdbId,
            tmdbId = if (base.tmdbId > 0) base.tmdbId else findId,
        )
    }

    fun tmdbFindFullByImdbId(key: String, entry: ImdbPackEntry): TitleItem? {
        // A blank key, or an id that does not start with tt, returns null before any request.
        val k = key.trim(); if (k.isBlank() || !entry.imdbId.startsWith("tt")) return null
        // Makes two breaker-guarded requests: /find first, then the details card with videos and
        // external_ids. If the details request fails, parsing still runs with details null, which
        // gives runtime 0, seasons 0 and no trailer.
        val findJson = getJsonResilient(tmdbFindUrl(k, entry.imdbId), tmdbBreaker, "tmdb") ?: return null
        val arr = findJson.optJSONArray(if (entry.isTv) "tv_results" else "movie_results") ?: return null
        // A missing first result or a non-positive id stops here, so no details request is made.
        val findId = arr.optJSONObject(0)?.optInt("id") ?: return null
        if (findId <= 0) return null
        val kind = if (entry.isTv) "tv" else "movie"
        val detUrl = "https://api.themoviedb.org/3/$kind/$findId" +
            "?api_key=${java.net.URLEncoder.encode(k, "UTF-8")}" +
            "&language=ru-RU&append_to_response=videos,external_ids"
        val details = getJsonResilient(detUrl, tmdbBreaker, "tmdb")
        return parseTmdbFindItem(findJson, entry, details)
    }

    /** YouTube-видео тайтла из TMDB /videos на языке [language], отсортированы Trailer → Teaser → прочее. */
    private fun tmdbVideosFor(key: String, kind: String, tmdbId: Int, language: String): List<TrailerVideo> {
        // Uses plain getJson, not the breaker; a failed request or a missing results array gives
        // an empty list.
        val json = getJson("https://api.themoviedb.org/3/$kind/$tmdbId/videos?api_key=" +
            "${java.net.URLEncoder.encode(key.trim(), "UTF-8")}&language=$language") ?: return emptyList()
        val results = json.optJSONArray("results") ?: return emptyList()
        val out = mutableListOf<TrailerVideo>()
        for (i in 0 until results.length()) {
            val v = results.optJSONObject(i) ?: continue
            // Only YouTube entries with a non-blank key are kept. A blank type becomes "Video",
            // and a blank name falls back to the type.
            if (v.optString("site") != "YouTube") continue
            val ytKey = v.optString("key")
            if (ytKey.isBlank()) continue
            val type = v.optString("type").ifBlank { "Video" }
            val name = v.optString("name").ifBlank { type }
            // The label follows the video's own language: "ru" gives RU, and every other code,
            // blank included, gives EN.
            val lang = if (v.optString("iso_639_1") == "ru") "RU" else "EN"
            out.add(TrailerVideo(name, type, lang, "TMDB", ytKey))
        }
        // sortedBy is stable, so TMDB's order is kept within the Trailer, Teaser and other groups.
        return out.sortedBy { when (it.type) { "Trailer" -> 0; "Teaser" -> 1; else -> 2 } }
    }

    /**
     * Трейлеры тайтла из TMDB /videos (сначала ru-RU, потом en-US, без дублей) с меткой языка.
     * tmdbId — из тайтла, иначе из id «tmdb:…» или через /find по imdb-id.
     * В конце — трейлер из Cinemeta, если его ещё нет в списке.
     */
    fun resolveTrailers(key: String, item: TitleItem): List<TrailerVideo> {
        // Result order: Russian TMDB videos, then English ones not already seen, then the Cinemeta
        // trailer if its key is new. Without a key, only the Cinemeta trailer can appear.
        val out = mutableListOf<TrailerVideo>()
        if (key.isNotBlank()) {
            // Id resolution order: the stored tmdbId, then a tmdb: prefix, then a /find request
            // for a tt id; any other id form skips TMDB.
            val tmdbId: Int? = when {
                item.tmdbId > 0 -> item.tmdbId
                item.id.startsWith("tmdb:") -> item.id.removePrefix("tmdb:").toIntOrNull()
                item.id.startsWith("tt") -> tmdbIdByImdbId(key, item.id)
                else -> null
            }
            if (tmdbId != null && tmdbId > 0) {
                val kind = if (item.type == MediaType.SERIES) "tv" else "movie"
                // seen is keyed by YouTube key, so a video listed in both languages keeps its RU
                // entry.
                val seen = HashSet<String>()
                (tmdbVideosFor(key, kind, tmdbId, "ru-RU") + tmdbVideosFor(key, kind, tmdbId, "en-US"))
                    .forEach { v -> if (seen.add(v.youtubeKey)) out.add(v) } // ru-сначала, дедуп
            }
        }
        val ck = item.trailerYt // запасной источник из Cinemeta
        if (!ck.isNullOrBlank()) {
            // The Cinemeta fallback gets an empty language label.
            if (out.none { it.youtubeKey == ck }) out.add(TrailerVideo("Трейлер", "Trailer", "", "Cinemeta", ck))
        }
        return out
    }

    /** Ключ YouTube для воспроизведения: Trailer, иначе Teaser, иначе первое видео; null — пусто. */
    fun pickTrailerKey(videos: List<TrailerVideo>): String? =
        (videos.firstOrNull { it.type == "Trailer" }
            ?: videos.firstOrNull { it.type == "Teaser" } // хотя бы тизер
            ?: videos.firstOrNull())
            ?.youtubeKey?.takeIf { it.isNotBlank() }

    /**
     * Builds a TitleItem from one TMDB result object, optionally enriched by a details card. It
     * returns null for animation or a non-positive id. kind selects the movie or tv field names:
     * title and release_date, or name and first_air_date.
     */
    private fun parseTmdbItem(o: JSONObject, kind: String, type: MediaType, details: JSONObject?): TitleItem? {
        val genreIds = o.optJSONArray("genre_ids") ?: JSONArray()
        val idsList = mutableListOf<Int>(); for (i in 0 until genreIds.length()) idsList.add(genreIds.optInt(i))
        // The first animation check works on the raw genre ids before mapping; the second, two
        // lines down, works on the mapped English names.
        if (isAnimated(emptyList(), idsList)) return null
        // Unknown ids are dropped and repeated names are merged: movie 28 plus tv 10759 give a
        // single Action, and tv 10759 plus 10768 give Action and War.
        val genres = idsList.mapNotNull { tmdbGenres[it] }.distinct()
        if (isAnimated(genres)) return null
        val id = o.optInt("id"); if (id <= 0) return null
        var runtime = 0; var seasons = 0; var trailer: String? = null; var imdb: String? = null
        if (details != null) {
            // Movies carry runtime, while series usually carry only episode_run_time, whose first
            // value is used when runtime is 0. Without details, runtime, seasons and imdb all stay
            // empty.
            runtime = details.optInt("runtime", 0)
            val erArr = details.optJSONArray("episode_run_time")
            if (runtime == 0 && erArr != null && erArr.length() > 0) runtime = erArr.optInt(0)
            seasons = details.optInt("number_of_seasons", 0)
            // Takes imdb_id from the top level of the details, otherwise external_ids.imdb_id;
            // only tt-prefixed values count.
            imdb = details.optString("imdb_id").let { s -> if (s.startsWith("tt")) s else null }
                ?: details.optJSONObject("external_ids")?.optString("imdb_id")?.takeIf { s -> s.startsWith("tt") }
            val videos = details.optJSONObject("videos")?.optJSONArray("results")
            if (videos != null) {
                for (i in 0 until videos.length()) {
                    val v = videos.optJSONObject(i) ?: continue
                    // Prefers the first YouTube video typed Trailer; failing that, it takes the
                    // very first video if it is on YouTube, whatever its type.
                    if (v.optString("site") == "YouTube" && v.optString("type") == "Trailer") { trailer = v.optString("key"); break }
                }
                if (trailer == null && videos.length() > 0) { val v = videos.optJSONObject(0); if (v?.optString("site") == "YouTube") trailer = v.optString("key") }
            }
        }
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // The year is the first four characters of the release or first-air date; an empty date
        // gives 0, so isNew is false.
        val date = o.optString(if (kind == "movie") "release_date" else "first_air_date")
        val year = date.take(4).toIntOrNull() ?: 0
        val rawTitle = o.optString(if (kind == "movie") "title" else "name")
        val rawOrig = o.optString(if (kind == "movie") "original_title" else "original_name")
        // original_language берём со страницы результатов, details — только фолбэк.
        val origLang = o.optString("original_language").ifBlank { details?.optString("original_language") ?: "" }
        // id: imdb-id из details, иначе «tmdb:<id>».
        val key = imdb ?: "tmdb:$id"
        // poster_path is prefixed with the w500 image base, and a blank path gives null. tmdbId is
        // always the positive result id, and tmdbGenreIds keeps the raw ids, unmapped ones
        // included.
        return TitleItem(
            id = key,
            type = type,
            title = rawTitle, originalTitle = rawOrig,
            overview = o.optString("overview"),
            year = year, runtimeMin = runtime, seasons = seasons,
            genres = genres,
            rating = o.optDouble("vote_average", 0.0), ratingSource = "TMDB",
            popularity = o.optDouble("popularity", 0.0),
            poster = o.optString("poster_path").let { ps -> if (ps.isNotBlank()) "https://image.tmdb.org/t/p/w500$ps" else null },
            trailerYt = trailer, source = "tmdb", isNew = year >= currentYear - 1,
            tmdbId = id, tmdbGenreIds = idsList, origLang = origLang,
        )
    }

    /** Discover TMDB по диапазону страниц; детали тянутся только на первой странице. */
    private fun fetchTmdbDiscover(key: String, kind: String, type: MediaType, pages: IntRange, extra: String = "", detailsLimit: Int = 20, withGenreKeys: Set<String> = emptySet(), tasteWithout: Set<String> = emptySet()): List<TitleItem> {
        // Pages are fetched in sequence, and only the first page of the range gets details, so
        // 1..3 with the default limit makes at most 20 detail requests.
        val out = mutableListOf<TitleItem>()
        for (p in pages) out.addAll(fetchTmdbDiscoverPage(key, kind, type, p, extra, detailsLimit, withDetails = p == pages.first, withGenreKeys, tasteWithout))
        return out
    }

    /** Одна discover-страница TMDB (`fetchTmdbDiscover` вызывает её по диапазону; paged-провайдеру нужны страницы по одной). */
    private fun fetchTmdbDiscoverPage(key: String, kind: String, type: MediaType, page: Int, extra: String = "", detailsLimit: Int = 0, withDetails: Boolean = false, withGenreKeys: Set<String> = emptySet(), tasteWithout: Set<String> = emptySet()): List<TitleItem> {
        // The key is inserted as given. The query always excludes adult titles and genre 16, then
        // adds taste exclusions and inclusions, then extra, then the page; extra therefore has to
        // begin with & to form its own parameter.
        val url = "https://api.themoviedb.org/3/discover/$kind?api_key=$key&language=ru-RU&sort_by=popularity.desc&include_adult=false" +
            tmdbWithoutGenres(tasteWithout, kind) + tmdbWithGenres(withGenreKeys, kind) + "$extra&page=$page"
        // A failed page gives an empty list, which fetchTmdbDiscover simply concatenates.
        val json = getJson(url) ?: return emptyList()
        val results = json.optJSONArray("results") ?: return emptyList()
        val out = mutableListOf<TitleItem>()
        for (i in 0 until results.length()) {
            val o = results.optJSONObject(i) ?: continue
            val id = o.optInt("id")
            // Карточку с трейлером/imdb-id тянем только при withDetails и только для первых detailsLimit (экономим запросы).
            val details = if (withDetails && i < detailsLimit && id > 0)
                getJson("https://api.themoviedb.org/3/$kind/$id?api_key=$key&language=ru-RU&append_to_response=videos,external_ids") else null
            parseTmdbItem(o, kind, type, details)?.let { out.add(it) }
        }
        return out
    }

    /**
     * Maps RU genre keys to TMDB ids for the given kind, dropping unknown keys and -1 entries. For
     * tv, {"боевик", "приключения"} gives [10759] and {"история"} gives [].
     */
    private fun tmdbGenreIdsFor(genreKeys: Set<String>, kind: String): List<Int> =
        genreKeys.mapNotNull { ru -> tmdbGenreIdsByRu[ru]?.let { if (kind == "movie") it.first else it.second }?.takeIf { id -> id > 0 } }.distinct()

    /** with_genres: id жанров из RU-карты, OR-группа через | (%7C). */
    private fun tmdbWithGenres(genreKeys: Set<String>, kind: String): String {
        val ids = tmdbGenreIdsFor(genreKeys, kind)
        // Ids are joined with an encoded pipe, so movie {"боевик", "комедия"} gives
        // &with_genres=28%7C35; when no ids are usable, nothing is added.
        return if (ids.isEmpty()) "" else "&with_genres=" + ids.joinToString("%7C")
    }

    // without_genres: анимация (16) исключается всегда, плюс жанры из tasteWithout для данного kind.
    private fun tmdbWithoutGenres(tasteWithout: Set<String>, kind: String): String =
        "&without_genres=" + (listOf(16) + tmdbGenreIdsFor(tasteWithout, kind)).distinct().joinToString(",")

    /** Одна discover-страница TMDB (ru-RU) с деталями для первых 10 тайтлов;
     *  langFilter → &with_original_language=, genreKeys → with_genres. */
    @Throws(java.io.UnsupportedEncodingException::class)
    fun tmdbDiscoverPage(key: String, type: MediaType, page: Int, langFilter: String? = null, genreKeys: Set<String> = emptySet()): List<TitleItem> {
        // A blank key or a page below 1 returns an empty list with no request; the key is trimmed
        // first.
        val k = key.trim(); if (k.isBlank() || page < 1) return emptyList()
        val kind = if (type == MediaType.SERIES) "tv" else "movie"
        // A language filter such as "ko" becomes &with_original_language=ko and is passed as
        // extra; details are fetched for the first 10 results.
        val lang = if (langFilter.isNullOrBlank()) "" else "&with_original_language=${java.net.URLEncoder.encode(langFilter, "UTF-8")}"
        return fetchTmdbDiscoverPage(k, kind, type, page, lang, detailsLimit = 10, withDetails = true, withGenreKeys = genreKeys)
    }

    /** Парсер страницы результатов TMDB → TitleItem, с деталями для первых [detailsLimit]. */
    private fun parseTmdbResults(j: JSONObject, kind: String, type: MediaType, key: String, detailsLimit: Int): List<TitleItem> {
        // Shared by tmdbWellPage, tmdbDecadePage and tmdbSearch. Each of the first detailsLimit
        // results with a positive id costs one extra details request through getJson, outside
        // tmdbBreaker; a limit of 0 fetches none.
        val results = j.optJSONArray("results") ?: return emptyList()
        val out = mutableListOf<TitleItem>()
        for (i in 0 until results.length()) {
            val o = results.optJSONObject(i) ?: continue
            val id = o.optInt("id")
            val details = if (detailsLimit > 0 && i < detailsLimit && id > 0)
                getJson("https://api.themoviedb.org/3/$kind/$id?api_key=$key&language=ru-RU&append_to_response=videos,external_ids") else null
            parseTmdbItem(o, kind, type, details)?.let { out.add(it) }
        }
        return out
    }

    /**
     * Страница «колодца» TMDB. Без [WellDef.endpoint] — discover с сортировкой well.sortBy и
     * фильтрами (голоса, рейтинг, жанры, длительность для фильмов, язык, эпоха); иначе —
     * страница well.endpoint как есть.
     */
    fun tmdbWellPage(key: String, type: MediaType, well: WellDef, page: Int, langFilter: String? = null,
                     genreKeys: Set<String> = emptySet(), tasteWith: Set<String> = emptySet(),
                     tasteWithout: Set<String> = emptySet(), runtimeMin: Int = 0, runtimeMax: Int = 0,
                     excludeGenreKeys: Set<String> = emptySet(), eraYearFrom: Int = 0, eraYearTo: Int = 0,
                     ratingMin: Double = 0.0, votesMin: Int = 0): ProviderPage? {
        // Returns null for a blank key, for a page below 1, or when the breaker-guarded request
        // fails or is refused by an open breaker.
        val k = key.trim()
        if (k.isBlank() || page < 1) return null
        val kind = if (type == MediaType.SERIES) "tv" else "movie"
        // With an endpoint set, every filter argument is ignored and only the key, language and
        // page are sent.
        val url = if (well.endpoint == null) {
            buildString {
                // sortBy is URL-encoded because it comes from the well definition rather than from
                // a fixed string.
                append("https://api.themoviedb.org/3/discover/$kind?api_key=$k&language=ru-RU&include_adult=false&page=$page&sort_by=")
                append(java.net.URLEncoder.encode(well.sortBy, "UTF-8"))
                // The stricter vote floor wins: a well minimum of 200 and a user minimum of 50
                // give vote_count.gte=200, and when both are 0 no parameter is added.
                val voteFloor = maxOf(well.minVoteCount, votesMin)
                if (voteFloor > 0) append("&vote_count.gte=").append(voteFloor)
                if (ratingMin > 0.0) append("&vote_average.gte=").append(ratingFormat(ratingMin))
                // Example: tv with tasteWithout {"ужасы"} gives &without_genres=16,9648, because
                // the horror key maps to 9648 for tv.
                append(tmdbWithoutGenres(tasteWithout + excludeGenreKeys, kind))
                // Runtime bounds apply only to movies and are ignored for series; 0 means no
                // bound.
                if (kind == "movie") {
                    if (runtimeMin > 0) append("&with_runtime.gte=").append(runtimeMin)
                    if (runtimeMax > 0) append("&with_runtime.lte=").append(runtimeMax)
                }
                // Genre wishes from the screen and from taste are merged into one OR group.
                append(tmdbWithGenres(genreKeys + tasteWith, kind))
                if (!langFilter.isNullOrBlank())
                    append("&with_original_language=").append(java.net.URLEncoder.encode(langFilter, "UTF-8"))
                // eraDateParams supplies name/value pairs for the year range, chosen by whether
                // this is tv; they are appended without further encoding.
                for ((name, value) in eraDateParams(kind == "tv", eraYearFrom, eraYearTo)) {
                    append("&").append(name).append("=").append(value)
                }
            }
        } else {
            "https://api.themoviedb.org/3/${well.endpoint}?api_key=$k&language=ru-RU&page=$page"
        }
        val json = getJsonResilient(url, tmdbBreaker, "tmdb") ?: return null
        // A missing total_pages gives null rather than -1, so the caller never reads it as a
        // count.
        val total = json.optInt("total_pages", -1).takeIf { it >= 0 }
        return ProviderPage(parseTmdbResults(json, kind, type, k, detailsLimit = 10), total)
    }

    /** URL decade-страницы TMDB discover (popularity.desc, даты в пределах десятилетия [decadeStart]). */
    fun decadeDiscoverUrl(key: String, type: MediaType, decadeStart: Int, page: Int,
                          langFilter: String? = null, genreKeys: Set<String> = emptySet(),
                          tasteWith: Set<String> = emptySet(), tasteWithout: Set<String> = emptySet(),
                          excludeGenreKeys: Set<String> = emptySet()): String {
        // Uses the same filter assembly as tmdbWellPage's discover branch, but always sorts by
        // popularity, has no vote, rating or runtime filters, and URL-encodes the key. The date
        // pairs come from decadeDateParams for decadeStart.
        val kind = if (type == MediaType.SERIES) "tv" else "movie"
        val params = buildString {
            append("?api_key=").append(java.net.URLEncoder.encode(key.trim(), "UTF-8"))
            append("&language=ru-RU&include_adult=false&page=").append(page)
            append("&sort_by=popularity.desc")
            append(tmdbWithoutGenres(tasteWithout + excludeGenreKeys, kind)); append(tmdbWithGenres(genreKeys + tasteWith, kind))
            if (!langFilter.isNullOrBlank())
                append("&with_original_language=").append(java.net.URLEncoder.encode(langFilter, "UTF-8"))
            for ((name, value) in decadeDateParams(type == MediaType.SERIES, decadeStart)) {
                append("&").append(name).append("=").append(value)
            }
        }
        return "https://api.themoviedb.org/3/discover/$kind$params"
    }

    /** Decade-страница TMDB discover (через tmdbBreaker); null — нет ключа, page < 1 или запрос не удался. */
    fun tmdbDecadePage(key: String, type: MediaType, decadeStart: Int, page: Int, langFilter: String? = null, genreKeys: Set<String> = emptySet(), tasteWith: Set<String> = emptySet(), tasteWithout: Set<String> = emptySet(), excludeGenreKeys: Set<String> = emptySet()): ProviderPage? {
        val k = key.trim()
        if (k.isBlank() || page < 1) return null
        val kind = if (type == MediaType.SERIES) "tv" else "movie"
        // The request goes through getJsonResilient, so an open breaker or three retryable
        // failures give null.
        val json = getJsonResilient(decadeDiscoverUrl(k, type, decadeStart, page, langFilter, genreKeys, tasteWith, tasteWithout, excludeGenreKeys), tmdbBreaker, "tmdb") ?: return null
        val total = json.optInt("total_pages", -1).takeIf { it >= 0 }
        return ProviderPage(parseTmdbResults(json, kind, type, k, detailsLimit = 10), total)
    }

    /** Рекомендации TMDB: /movie|tv/{id}/recommendations → TitleItem. */
    fun parseTmdbRecommendations(j: JSONObject, type: MediaType): List<TitleItem> {
        // Results are parsed without details, so items get ids of the form tmdb:<id>, runtime 0
        // and no trailer; animated entries are dropped.
        val kind = if (type == MediaType.SERIES) "tv" else "movie"
        val results = j.optJSONArray("results") ?: return emptyList()
        val out = mutableListOf<TitleItem>()
        for (i in 0 until results.length()) {
            val o = results.optJSONObject(i) ?: continue
            parseTmdbItem(o, kind, type, null)?.let { out.add(it) }
        }
        return out
    }

    /** Рекомендации по явному tmdbId. */
    fun tmdbRecommendations(key: String, tmdbId: Int, isTv: Boolean): List<TitleItem> {
        val k = key.trim()
        if (k.isBlank() || tmdbId <= 0) return emptyList()
        val kind = if (isTv) "tv" else "movie"
        // Only the first recommendations page is read, and a failure gives an empty list.
        val json = getJson("https://api.themoviedb.org/3/$kind/$tmdbId/recommendations?api_key=" +
            "${java.net.URLEncoder.encode(k, "UTF-8")}&language=ru-RU&page=1") ?: return emptyList()
        return parseTmdbRecommendations(json, if (isTv) MediaType.SERIES else MediaType.MOVIE)
    }

    /** Рекомендации TMDB для тайтла: tmdbId из тайтла, из id «tmdb:…» или через /find по imdb-id. */
    fun tmdbRecommendations(key: String, item: TitleItem): List<TitleItem> {
        if (key.isBlank()) return emptyList()
        // Resolves the id in the same order as resolveTrailers, but any unresolvable case returns
        // an empty list straight away.
        val id: Int = when {
            item.tmdbId > 0 -> item.tmdbId
            item.id.startsWith("tmdb:") -> item.id.removePrefix("tmdb:").toIntOrNull() ?: return emptyList()
            item.id.startsWith("tt") -> tmdbIdByImdbId(key, item.id) ?: return emptyList()
            else -> return emptyList()
        }
        if (id <= 0) return emptyList()
        return tmdbRecommendations(key, id, item.type == MediaType.SERIES)
    }

    /**
     * Режиссёр (для сериала — создатель) и до 10 ключевых слов тайтла из TMDB.
     * null — ни того, ни другого не нашлось.
     */
    fun tmdbCredits(key: String, item: TitleItem): Pair<String, List<String>>? {
        // Needs a key. The id is resolved as in resolveTrailers, and a failed /find or details
        // request gives null.
        if (key.isBlank()) return null
        val resolved: Int? = when {
            item.tmdbId > 0 -> item.tmdbId
            item.id.startsWith("tmdb:") -> item.id.removePrefix("tmdb:").toIntOrNull()
            item.id.startsWith("tt") -> tmdbIdByImdbId(key, item.id)   // imdb-id → /find
            else -> null
        }
        val id = resolved ?: return null
        if (id <= 0) return null
        val kind = if (item.type == MediaType.SERIES) "tv" else "movie"
        val json = getJson("https://api.themoviedb.org/3/$kind/$id?api_key=" +
            "${java.net.URLEncoder.encode(key.trim(), "UTF-8")}&language=ru-RU&append_to_response=credits,keywords") ?: return null
        // created_by is present only for series, so the first creator wins there; otherwise the
        // first crew member with job Director is taken.
        var director = json.optJSONArray("created_by")?.optJSONObject(0)?.optString("name").orEmpty()
        if (director.isBlank()) {
            val crew = json.optJSONObject("credits")?.optJSONArray("crew")
            if (crew != null) for (i in 0 until crew.length())
                if (crew.optJSONObject(i)?.optString("job") == "Director") { director = crew.optJSONObject(i)?.optString("name").orEmpty(); break }
        }
        // TMDB keywords: фильмы → {"keywords":[…]}, сериалы → {"results":[…]} — берём любой массив {id,name}.
        val kwObj = json.optJSONObject("keywords")
        val kwArr = kwObj?.optJSONArray("keywords") ?: kwObj?.optJSONArray("results")
        val keywords = mutableListOf<String>()
        if (kwArr != null) for (i in 0 until kwArr.length()) {
            // Names are trimmed and lowercased before the duplicate check, so "Time Travel" and
            // "time travel " count once; collection stops at 10.
            val w = kwArr.optJSONObject(i)?.optString("name")?.trim()?.lowercase() ?: continue
            if (w.isNotBlank() && w !in keywords) keywords += w
            if (keywords.size >= 10) break
        }
        // Either part of the returned pair may be empty; the result is null only when both are.
        if (director.isBlank() && keywords.isEmpty()) return null
        return director to keywords
    }

    /**
     * TMDB-часть каталога: discover фильмов и сериалов (страницы 1–3, с учётом вкуса)
     * плюс сериалы из KR/JP/CN (страницы 1–2).
     */
    private fun fetchTmdb(key: String, tasteWith: Set<String> = emptySet(), tasteWithout: Set<String> = emptySet()): List<TitleItem> {
        // Request plan: discover pages 1 to 3 for movies and for series with taste filters, then
        // series pages 1 to 2 for each of KR, JP and CN without taste filters. Each range fetches
        // details for its first page only: up to 20 each for the first two ranges and 10 each for
        // the country ranges.
        val out = mutableListOf<TitleItem>()
        out.addAll(fetchTmdbDiscover(key, "movie", MediaType.MOVIE, 1..3, withGenreKeys = tasteWith, tasteWithout = tasteWithout))
        out.addAll(fetchTmdbDiscover(key, "tv", MediaType.SERIES, 1..3, withGenreKeys = tasteWith, tasteWithout = tasteWithout))
        for (country in listOf("KR", "JP", "CN")) {
            out.addAll(fetchTmdbDiscover(key, "tv", MediaType.SERIES, 1..2, "&with_origin_country=$country", 10))
        }
        return out
    }

    /**
     * GET that returns the raw body text with a caller-chosen Accept header; a non-2xx status, a
     * missing body or an error gives null.
     */
    private fun getText(url: String, accept: String): String? {
        return try {
            val request = Request.Builder().url(url)
                .header("User-Agent", "ElneLio/1.0.5 (Android; personal movie picker)")
                .header("Accept", accept)
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Провайдеры просмотра для региона RU (flatrate, rent, buy) без повторов по provider_id. */
    fun parseWatchProviders(j: JSONObject): List<WatchProvider> {
        // Only the RU region is read; a missing results or RU object gives an empty list.
        val ru = j.optJSONObject("results")?.optJSONObject("RU") ?: return emptyList()
        val out = mutableListOf<WatchProvider>()
        val seen = HashSet<Int>()
        // Categories are visited in the order flatrate, rent, buy, and seen keeps the first
        // occurrence of each provider id. A service offered both by subscription and for rent
        // therefore appears once, in its flatrate position.
        for (kind in listOf("flatrate", "rent", "buy")) {
            val arr = ru.optJSONArray(kind) ?: continue
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                val id = p.optInt("provider_id")
                // Non-positive ids are skipped. The id is marked seen before the name check, so a
                // later entry with the same id is skipped even when this one had a blank name.
                if (id <= 0 || !seen.add(id)) continue
                val name = p.optString("provider_name")
                if (name.isBlank()) continue
                val logo = p.optString("logo_path")
                // Logo paths get the w45 image base; a blank path gives an empty string.
                out.add(WatchProvider(id, name, if (logo.isBlank()) "" else "https://image.tmdb.org/t/p/w45$logo"))
            }
        }
        return out
    }

    /**
     * Resolves only a stored tmdbId or a tt id; an item with a tmdb: id and tmdbId 0 gets an empty
     * list.
     */
    fun tmdbWatchProviders(key: String, item: TitleItem): List<WatchProvider> {
        val k = key.trim()
        if (k.isBlank()) return emptyList()
        val id: Int = when {
            item.tmdbId > 0 -> item.tmdbId
            item.id.startsWith("tt") -> tmdbIdByImdbId(k, item.id)
            else -> null
        } ?: return emptyList()
        val kind = if (item.type == MediaType.SERIES) "tv" else "movie"
        // Makes one breaker-guarded request; a failure gives an empty list.
        val json = getJsonResilient("https://api.themoviedb.org/3/$kind/$id/watch/providers?api_key=" +
            java.net.URLEncoder.encode(k, "UTF-8"), tmdbBreaker, "tmdb") ?: return emptyList()
        return parseWatchProviders(json)
    }

    // --- OMDb: рейтинги по imdb-id, только при наличии ключа пользователя ---

    fun omdbUrl(key: String, imdbId: String): String =
        "https://www.omdbapi.com/?apikey=${java.net.URLEncoder.encode(key.trim(), "UTF-8")}&i=${java.net.URLEncoder.encode(imdbId.trim(), "UTF-8")}"

    /**
     * Returns null when OMDb reports Response False or when no rating parsed. Examples: IMDb
     * "7.8/10" gives 7.8, Rotten Tomatoes "91%" gives 91, Metacritic "74/100" gives 74, and "N/A"
     * gives null.
     */
    fun parseOmdbRatings(j: JSONObject): OmdbRatings? {
        if (j.optString("Response").equals("False", ignoreCase = true)) return null
        var imdb: Double? = null; var rt: Int? = null; var mc: Int? = null
        val ratings = j.optJSONArray("Ratings")
        if (ratings != null) for (i in 0 until ratings.length()) {
            val r = ratings.optJSONObject(i) ?: continue
            val v = r.optString("Value"); val s = r.optString("Source")
            when (s) {
                "Internet Movie Database" -> imdb = parseOmdbNum(v.substringBefore('/'))
                "Rotten Tomatoes" -> rt = parseOmdbNum(v.removeSuffix("%"))?.toInt()
                "Metacritic" -> mc = parseOmdbNum(v.substringBefore('/'))?.toInt()
            }
        }
        // The top-level imdbRating is used only when the Ratings array had no IMDb entry.
        if (imdb == null) imdb = parseOmdbNum(j.optString("imdbRating"))
        // takeIf on any gives null when the object reports no usable rating.
        return OmdbRatings(imdb, rt, mc).takeIf { it.any }
    }

    /**
     * Blank text or N/A in any letter case gives null, and so does any non-numeric text.
     */
    private fun parseOmdbNum(s: String): Double? {
        val t = s.trim(); if (t.isEmpty() || t.equals("N/A", ignoreCase = true)) return null
        return t.toDoubleOrNull()
    }

    /** Рейтинги одного тайтла из OMDb по imdb-id. Только `tt`-id и только при наличии user-key (иначе null). */
    fun omdbRatings(key: String, imdbId: String): OmdbRatings? {
        // omdbEnabled decides from the key alone; after that, only tt ids lead to a request.
        if (!omdbEnabled(key)) return null
        val id = imdbId.trim(); if (!id.startsWith("tt")) return null
        val json = getJson(omdbUrl(key, id)) ?: return null
        return parseOmdbRatings(json)
    }

    /** Проверка OMDb-ключа запросом по фиксированному imdb-id. */
    fun omdbProbe(key: String): TmdbKeyCheck {
        if (key.isBlank()) return TmdbKeyCheck.INVALID
        return try {
            // Probes with a fixed imdb id and judges only the HTTP status; the body's Response
            // field is not read.
            val request = Request.Builder().url(omdbUrl(key, "tt3896198")).header("User-Agent", "ElneLio/1.3 (Android)").build()
            client.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> TmdbKeyCheck.OK
                    response.code == 401 || response.code == 403 -> TmdbKeyCheck.INVALID
                    else -> TmdbKeyCheck.UNREACHABLE
                }
            }
        } catch (e: Exception) { TmdbKeyCheck.UNREACHABLE }
    }

    /** imdb-id тайтла для OMDb: либо уже tt-, либо через TMDB external_ids (нужен ключ). */
    fun tmdbImdbId(key: String, item: TitleItem): String? {
        // A tt id is returned without any request. Otherwise a non-blank key and a positive tmdbId
        // are required.
        if (item.id.startsWith("tt")) return item.id
        val k = key.trim(); if (k.isBlank() || item.tmdbId <= 0) return null
        val kind = if (item.type == MediaType.SERIES) "tv" else "movie"
        // Reads external_ids through the breaker and keeps imdb_id only when it starts with tt.
        val j = getJsonResilient("https://api.themoviedb.org/3/$kind/${item.tmdbId}/external_ids?api_key=${java.net.URLEncoder.encode(k, "UTF-8")}", tmdbBreaker, "tmdb") ?: return null
        val id = j.optString("imdb_id"); return if (id.startsWith("tt")) id else null
    }

    /** Поиск TMDB по фильмам и сериалам (ru-RU), по убыванию популярности. */
    fun tmdbSearch(key: String, query: String): List<TitleItem> {
        // A blank key or blank query returns an empty list before any request.
        val k = key.trim(); if (k.isBlank() || query.isBlank()) return emptyList()
        val q = java.net.URLEncoder.encode(query, "UTF-8")
        val out = mutableListOf<TitleItem>()
        // Searches movies first, then series, first page only; a failure for one kind does not
        // stop the other. Details come for the first 10 results of each kind, so up to 20 extra
        // requests.
        listOf("movie" to MediaType.MOVIE, "tv" to MediaType.SERIES).forEach { (kind, type) ->
            val json = getJsonResilient("https://api.themoviedb.org/3/search/$kind?api_key=$k&language=ru-RU&include_adult=false&page=1&query=$q", tmdbBreaker, "tmdb") ?: return@forEach
            out.addAll(parseTmdbResults(json, kind, type, k, detailsLimit = 10))
        }
        // The combined list is re-sorted by popularity, which interleaves movies and series.
        return out.sortedByDescending { it.popularity }
    }

    /**
     * RU-название и описание пачкой по imdb-id через Wikidata SPARQL (свойство P345).
     * Возвращает imdbId → (label, description), только если хоть одно из них непусто.
     */
    fun wikidataRuByImdbIds(ids: List<String>): Map<String, Pair<String, String>> {
        // Empty input returns at once, without a query.
        if (ids.isEmpty()) return emptyMap()
        // Экранируем \ и " внутри строкового литерала SPARQL.
        val values = ids.joinToString(" ") { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" }
        val sparql = """
            SELECT ?imdb ?itemLabel ?itemDescription WHERE {
              VALUES ?imdb { $values }
              ?item wdt:P345 ?imdb.
              OPTIONAL { ?item rdfs:label ?itemLabel. FILTER(LANG(?itemLabel) = "ru") }
              OPTIONAL { ?item schema:description ?itemDescription. FILTER(LANG(?itemDescription) = "ru") }
            }
        """.trimIndent()
        // The whole query is URL-encoded into the query parameter, so a long id list makes a long
        // URL.
        val url = "https://query.wikidata.org/sparql?format=json&query=" +
            java.net.URLEncoder.encode(sparql, "UTF-8")
        val text = getText(url, "application/sparql-results+json") ?: return emptyMap()
        val out = mutableMapOf<String, Pair<String, String>>()
        // A body that is not valid JSON ends as an empty map.
        return try {
            val results = JSONObject(text).optJSONObject("results")?.optJSONArray("bindings")
                ?: return emptyMap()
            for (i in 0 until results.length()) {
                val b = results.optJSONObject(i) ?: continue
                // Bindings without an imdb value are skipped.
                val imdb = b.optJSONObject("imdb")?.optString("value") ?: continue
                // Only ids already recorded are skipped, so when the first binding for an id had
                // neither label nor description, a later binding can still fill it.
                if (imdb in out) continue // берём первую запись на imdb-id
                val label = b.optJSONObject("itemLabel")?.optString("value").orEmpty()
                val desc = b.optJSONObject("itemDescription")?.optString("value").orEmpty()
                if (label.isNotBlank() || desc.isNotBlank()) out[imdb] = label to desc
            }
            out
        } catch (e: Exception) { emptyMap() }
    }

    private fun hasCyrillic(s: String): Boolean = s.any { it in 'Ѐ'..'ӿ' }

    /**
     * Delegates to normTitleKey, so that normalization decides which catalog names collide in
     * fetchCatalog.
     */
    private fun normalizeTitle(raw: String): String = normTitleKey(raw)

    /**
     * Сводный каталог: Cinemeta + TVMaze (+ TMDB, если есть ключ). Записи одного фильма
     * (по id или по типу/нормализованному названию/году) сливаются через mergeTitleRecords;
     * для TMDB новая запись передаётся первой. Анимация отсекается, итог — по убыванию популярности.
     */
    fun fetchCatalog(tmdbKey: String, tasteWith: Set<String> = emptySet(), tasteWithout: Set<String> = emptySet()): List<TitleItem> {
        // merged maps a canonical id to the current merged record. The two indexes map
        // type|year|name and type|name to that canonical id, and putIfAbsent lets the first record
        // that claims a key keep it.
        val merged = LinkedHashMap<String, TitleItem>()
        val byTypeYearName = HashMap<String, String>()
        val byTypeName = HashMap<String, String>()

        // Both the display title and the original title are normalized and used, so records whose
        // display titles are in different languages can still meet through a shared original name.
        fun namesOf(t: TitleItem): List<String> =
            listOfNotNull(t.title, t.originalTitle).map { normalizeTitle(it) }.filter { it.isNotBlank() }.distinct()

        fun registerKeys(t: TitleItem, canonical: String) {
            for (name in namesOf(t)) {
                // Year-qualified keys are registered only for known years; the year-free key is
                // always registered.
                if (t.year > 0) byTypeYearName.putIfAbsent("${t.type}|${t.year}|$name", canonical)
                byTypeName.putIfAbsent("${t.type}|$name", canonical)
            }
        }

        // A year of 0 (unknown) is compatible with any year; otherwise neighbouring years match
        // and a two-year gap does not.
        fun yearsCompatible(a: Int, b: Int): Boolean = a == 0 || b == 0 || abs(a - b) <= 1

        // A key hit alone is not enough: sameFilmForMerge must also accept the candidate against
        // the stored record.
        fun trustedCandidate(canonical: String, t: TitleItem): Boolean {
            val existing = merged[canonical] ?: return false
            return sameFilmForMerge(t, existing)
        }

        // Lookup order: same id, then type+year+name, then type+name with compatible years. The
        // first trusted hit wins, and null means the title starts a new entry.
        fun findCanonical(t: TitleItem): String? {
            if (merged.containsKey(t.id)) return t.id
            val names = namesOf(t)
            if (t.year > 0) {
                for (name in names) {
                    val c = byTypeYearName["${t.type}|${t.year}|$name"] ?: continue
                    if (trustedCandidate(c, t)) return c
                }
            }
            for (name in names) {
                val c = byTypeName["${t.type}|$name"] ?: continue
                if (!trustedCandidate(c, t)) continue
                // merged[c] is non-null here because trustedCandidate returns true only after
                // finding it.
                if (yearsCompatible(merged[c]!!.year, t.year)) return c
            }
            return null
        }

        fun mergePair(first: TitleItem, second: TitleItem, id: String): TitleItem = mergeTitleRecords(first, second, id)

        // Blank titles and animated items are dropped before any lookup.
        fun add(t: TitleItem, preferNew: Boolean) {
            if (t.title.isBlank()) return
            if (isAnimated(t)) return
            val canonical = findCanonical(t)
            if (canonical == null) {
                merged[t.id] = t
                registerKeys(t, t.id)
            } else {
                val existing = merged[canonical]!!
                // preferNew decides which record mergeTitleRecords receives first: TMDB records go
                // before the existing one, while Cinemeta and TVMaze records go after it. The
                // canonical id is kept either way.
                merged[canonical] = if (preferNew) mergePair(t, existing, canonical) else mergePair(existing, t, canonical)
                // Keys are registered from both the incoming record and the merged result, so
                // later titles can match any name either source brought.
                registerKeys(t, canonical)
                registerKeys(merged[canonical]!!, canonical)
            }
        }

        // Providers run in this fixed order, each inside runCatching: an exception stops the rest
        // of that provider but keeps what was already added. TMDB runs only when the key is
        // non-blank.
        runCatching { for (t in fetchCinemeta()) add(t, false) }
        runCatching { for (t in fetchTvMaze()) add(t, false) }
        if (tmdbKey.isNotBlank()) {
            runCatching { for (t in fetchTmdb(tmdbKey, tasteWith, tasteWithout)) add(t, true) }
        }
        // Animation is checked again on the merged records, which can differ from the inputs that
        // passed the check in add; the survivors are ordered by popularity, highest first.
        return merged.values.filter { !isAnimated(it) }.sortedByDescending { it.popularity }
    }

    /**
     * One playable video: lang is RU, EN, or empty for the Cinemeta fallback; source is TMDB or
     * Cinemeta; youtubeKey is the YouTube video key.
     */
    data class TrailerVideo(val name: String, val type: String, val lang: String, val source: String, val youtubeKey: String)

    /**
     * A viewing service for region RU; logoUrl is empty when TMDB gave no logo.
     */
    data class WatchProvider(val id: Int, val name: String, val logoUrl: String)
}
