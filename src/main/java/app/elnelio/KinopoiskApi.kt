package app.elnelio

import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Кинопоиск через gateway kinopoiskapiunofficial.tech: коллекции /films/collections и описания /films/{id}.
 *
 * ID: ключом тайтла служит только реальный tt-id из поля imdbId; без него строится синтетический "kp:<id>".
 */
object KinopoiskApi {
    /**
     * One client is shared by every Kinopoisk request. Connecting may take up to 12 s and each
     * read up to 20 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Отдельный breaker Кинопоиска.
    val kpBreaker = CircuitBreaker { System.currentTimeMillis() }

    // Жанры Кинопоиска (рус) → английские жанры. Неизвестное — как есть.
    private val kpGenreToSource = mapOf(
        "драма" to "Drama", "комедия" to "Comedy", "ужасы" to "Horror", "триллер" to "Thriller",
        "боевик" to "Action", "мелодрама" to "Romance", "детектив" to "Mystery", "фантастика" to "Sci-Fi",
        "фэнтези" to "Fantasy", "приключения" to "Adventure", "военный" to "War", "криминал" to "Crime",
        "биография" to "Biography", "история" to "History", "музыка" to "Music", "семейный" to "Family",
        "детский" to "Kids", "документальный" to "Documentary", "вестерн" to "Western",
        "мультфильм" to "Animation", "аниме" to "Anime",
        "спорт" to "Sports", "реальное тв" to "Reality", "ток-шоу" to "Talk Show", "игра" to "Game Show",
        "новости" to "News"
    )

    private fun getKpJson(url: String, key: String): JSONObject? = try {
        val request = Request.Builder()
            .url(url)
            .header("X-API-KEY", key.trim())
            .header("Content-Type", "application/json")
            .header("User-Agent", "ElneLio/1.2 (Android)")
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) null else resp.body?.string()?.let { JSONObject(it) }
        }
    } catch (e: Exception) { null }

    /** GET через общий retry/breaker слой (Api.resilientCall) — для /films/collections и /films/{id}. */
    private fun getKpJsonResilient(url: String, key: String): JSONObject? =
        Api.resilientCall(kpBreaker, "kinopoisk") {
            // код ответа, если он успел прийти до сбоя; -1 — ответа не было
            var code = -1
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("X-API-KEY", key.trim())
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "ElneLio/1.3 (Android)")
                    .build()
                client.newCall(request).execute().use { resp ->
                    code = resp.code
                    when {
                        // A body that is not valid JSON still gives Ok, carrying null, and is not
                        // retried. Only a missing body gives Miss.
                        resp.isSuccessful -> resp.body?.string()
                            ?.let { ResilienceOutcome.Ok(try { JSONObject(it) } catch (e: Exception) { null }) }
                            ?: ResilienceOutcome.Miss
                        // Only 429 and 5xx are retried. Retry-After is read as whole seconds, so
                        // "30" becomes 30000 ms. An HTTP-date value gives null.
                        resp.code == 429 || resp.code >= 500 -> ResilienceOutcome.Retryable(
                            resp.code, resp.header("Retry-After")?.toLongOrNull()?.times(1000)
                        )
                        else -> ResilienceOutcome.Miss
                    }
                }
            } catch (e: Exception) {
                // If the status line had already arrived before the failure, the real code is kept
                // here. Otherwise it stays -1.
                ResilienceOutcome.Retryable(code, null)
            }
        }

    /** Живая проба ключа (не статус Plus). Лёгкий запрос /films/collections?type=TOP_POPULAR_ALL. */
    fun probe(key: String): TmdbKeyCheck {
        // A blank key is rejected without touching the network.
        if (key.isBlank()) return TmdbKeyCheck.INVALID
        return try {
            val request = Request.Builder()
                .url("https://kinopoiskapiunofficial.tech/api/v2.2/films/collections?type=TOP_POPULAR_ALL&page=1")
                .header("X-API-KEY", key.trim())
                .header("Content-Type", "application/json")
                .header("User-Agent", "ElneLio/1.2 (Android)")
                .build()
            client.newCall(request).execute().use { resp ->
                when {
                    resp.isSuccessful -> TmdbKeyCheck.OK
                    // Only 401 and 403 mark the key as bad. Other failures, such as 429 or 5xx,
                    // count as unreachable.
                    resp.code == 401 || resp.code == 403 -> TmdbKeyCheck.INVALID
                    else -> TmdbKeyCheck.UNREACHABLE
                }
            }
        } catch (e: Exception) {
            TmdbKeyCheck.UNREACHABLE
        }
    }

    /**
     * Русское название жанра → английский жанр. Неизвестный жанр возвращается как есть (без пробелов по краям).
     */
    fun kpGenreToSource(raw: String): String =
        kpGenreToSource[raw.trim().lowercase()] ?: raw.trim()

    /**
     * Одна страница коллекции через gateway /api/v2.2/films/collections?type=…&page=N, уже в виде TitleItem.
     * collection — тип коллекции ("TOP_POPULAR_ALL" / "TOP_250_TV_SHOWS"). При ошибке — пустой список.
     */
    fun fetchCollectionPage(
        key: String,
        collection: String,
        page: Int
    ): List<TitleItem> = fetchCollectionPagePaged(key, collection, page)?.items ?: emptyList()

    /**
     * То же, что fetchCollectionPage, но вместе с totalPages из ответа gateway'я (если он есть).
     * null — пустой ключ, неверная страница или ошибка запроса.
     */
    fun fetchCollectionPagePaged(key: String, collection: String, page: Int): ProviderPage? {
        // A page below 1 returns null without making a request.
        if (key.isBlank() || page < 1) return null
        val j = getKpJsonResilient("https://kinopoiskapiunofficial.tech/api/v2.2/films/collections?type=$collection&page=$page", key)
            ?: return null
        // A missing totalPages falls back to -1, which becomes null. A value of 0 is kept.
        val total = j.optInt("totalPages", -1).takeIf { it >= 0 }
        return ProviderPage(parseCollectionItems(j), total)
    }

    private fun parseCollectionItems(j: JSONObject): List<TitleItem> {
        val items = j.optJSONArray("items") ?: return emptyList()
        // The year is read once per page, so every item uses the same freshness cutoff.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val out = ArrayList<TitleItem>()
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            // жанры: русские названия → английские; анимацию пропускаем и до, и после перевода
            val srcGenres = (o.optJSONArray("genres") ?: JSONArray()).let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("genre")?.trim() }
                    .filter { it.isNotBlank() }
            }
            if (isAnimated(srcGenres)) continue
            val genres = srcGenres.map { kpGenreToSource(it) }.distinct()
            // The check runs on both the Russian and the translated names, so a match in either
            // language drops the item.
            if (isAnimated(genres)) continue
            val type = when (o.optString("type")) {
                "FILM" -> MediaType.MOVIE
                "TV_SERIES", "MINI_SERIES" -> MediaType.SERIES
                "TV_SHOW" -> MediaType.SERIES
                else -> continue
            }
            // A missing kinopoiskId reads as 0, and the item is skipped.
            val kpId = o.optInt("kinopoiskId")
            if (kpId <= 0) continue
            // imdbId: только реальный tt-id. Иначе — синтетический "kp:<id>".
            val rawImdb = o.optString("imdbId")
            // A missing imdbId reads as "", which does not pass the prefix check.
            val imdbId = if (rawImdb.startsWith("tt")) rawImdb else null
            // рейтинг: Кинопоиск (ratingKinopoisk) приоритетнее IMDb (ratingImdb). Оба 0 → 0.0 без источника.
            val ratingKp = o.optDouble("ratingKinopoisk", 0.0)
            val ratingImdb = o.optDouble("ratingImdb", 0.0)
            val (rating: Double, ratingSource: String) = when {
                ratingKp > 0 -> ratingKp to "Кинопоиск"
                ratingImdb > 0 -> ratingImdb to "IMDb"
                else -> 0.0 to ""
            }
            // filmLength у Кинопоиска — число или строка; иначе 0.
            val runtime = when (val fl = o.opt("filmLength")) {
                is Number -> fl.toInt()
                is String -> fl.toIntOrNull() ?: 0
                else -> 0
            }
            val year = o.optInt("year")
            var title = o.optString("nameRu")
            if (title.isBlank()) title = o.optString("nameEn")
            if (title.isBlank()) continue
            // An item without a tt-id gets an id like "kp:301".
            val id = imdbId ?: "kp:$kpId"
            // If nameRu is blank, the title and altTitle can both be nameEn.
            val altTitle = o.optString("nameEn").ifBlank { o.optString("nameOriginal") }
            val poster = o.optString("posterUrlPreview").ifBlank { o.optString("posterUrl") }.ifBlank { null }
            // isNew covers the current and previous calendar years. A missing year reads as 0
            // and is never fresh. kpId holds the Kinopoisk id.
            out += TitleItem(
                id = id, type = type, title = title, originalTitle = altTitle,
                overview = "", year = year, runtimeMin = runtime,
                genres = genres, rating = rating, ratingSource = ratingSource,
                poster = poster,
                source = "kinopoisk", isNew = year >= currentYear - 1,
                kpId = kpId
            )
        }
        return out
    }

    /**
     * Описание из /api/v2.2/films/{id} ("description" → "shortDescription"). Идёт через общий breaker.
     * null если ключа нет, kpId неизвестен, ответ не дал описания или ошибка.
     */
    fun fetchDescription(key: String, kpId: Int): String? {
        if (key.isBlank() || kpId <= 0) return null
        val j = getKpJsonResilient("https://kinopoiskapiunofficial.tech/api/v2.2/films/$kpId", key) ?: return null
        val desc = j.optString("description").ifBlank { j.optString("shortDescription") }
        return desc.ifBlank { null }
    }
}
