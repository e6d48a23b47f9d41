/*
 * Turns a log of watch events into a period recap for display. buildRecap asks recapBounds for the
 * current and previous windows and keeps one latest WATCHED event per id through latestWatches.
 * From those it derives counts, period-over-period deltas, genre shares, rating quality, weekday
 * and hour histograms, and the best and top titles, while streak and achievements are computed
 * over the whole log. Every date helper reads a default Calendar, so day, hour and weekday follow
 * the device time zone. The JSON pair keeps WatchEvent round-trippable with matching keys, and
 * recapHourBuckets folds the 24-hour histogram for the UI.
 */
package app.elnelio

import java.util.Calendar
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

// ------------ Модель ------------

/**
 * Итоги просмотров за период: счётчики и их изменения, архетип вкуса, жанры и оси вкуса,
 * лучший и топовые тайтлы, ритм по дням и часам, качество оценок, теги, режиссёр,
 * серия дней и достижения.
 */
data class Recap(
    val period: RecapPeriod = RecapPeriod.MONTH,
    /** Подпись периода. */
    val label: String = "",
    val numbers: RecapNumbers = RecapNumbers(),
    val deltas: List<RecapDelta> = emptyList(),
    val archetypeEmoji: String = "🎬",
    val archetypeTitle: String = "Киноман",
    val archetypeNote: String = "",
    val heroLine: String = "",
    val genres: List<RecapGenre> = emptyList(),
    val axes: List<TasteAxis> = emptyList(),
    val best: RecapTitle? = null,
    /** Топовые тайтлы. */
    val top: List<RecapTitle> = emptyList(),
    /** Просмотры по 7 дням недели. */
    val rhythm: List<Int> = List(7) { 0 },
    val busiestDay: Int? = null,
    /** Просмотры по часу [0..23]. */
    val hourHistogram: List<Int> = List(24) { 0 },
    val busiestHour: Int? = null,
    val quality: RecapQuality = RecapQuality(),
    val tags: List<String> = emptyList(),
    val director: String? = null,
    val streakDays: Int = 0,
    val achievements: List<Achievement> = emptyList(),
    val empty: Boolean = true,
) {
    // True when either the watched or the want counter is above zero.
    val hasNumbers: Boolean
        get() = numbers.watched > 0 || numbers.want > 0
}

const val MAX_WATCH_LOG = 5_000

/**
 * Snapshots a title into a log event at the moment of the verdict: kind and media type are stored
 * by enum name, a missing poster becomes an empty string, and a non-null tagsOverride, even an
 * empty one, replaces the title's own tags.
 */
fun watchEventOf(
    t: TitleItem,
    kind: VerdictKind,
    at: Long = System.currentTimeMillis(),
    myRating: Int = 0,
    tagsOverride: List<String>? = null
): WatchEvent = WatchEvent(
    id = t.id, title = t.title, kind = kind.name, at = at,
    rating = myRating, runtime = t.runtimeMin,
    type = t.type.name, seasons = t.seasons,
    year = t.year, genres = t.genres, popularity = t.popularity,
    sourceRating = t.rating, origLang = t.origLang,
    director = t.director, tags = tagsOverride ?: t.tags,
    poster = t.poster ?: ""
)

// ── Сериализация события в JSON ───────────────────────────────────────────
fun watchEventToJson(e: WatchEvent): JSONObject = JSONObject().apply {
    // Keys here must match the ones read by watchEventFromJson; genres and tags go out as JSON
    // arrays.
    put("id", e.id)
    put("title", e.title)
    put("kind", e.kind)
    put("at", e.at)
    put("rating", e.rating)
    put("runtime", e.runtime)
    put("type", e.type)
    put("seasons", e.seasons)
    put("year", e.year)
    put("genres", JSONArray(e.genres))
    put("popularity", e.popularity)
    put("sourceRating", e.sourceRating)
    put("origLang", e.origLang)
    put("director", e.director)
    put("tags", JSONArray(e.tags))
    put("poster", e.poster)
}

/**
 * Reads leniently: missing strings become empty, missing numbers zero, a missing kind SKIP and a
 * missing type MOVIE, so a partial record still loads.
 */
fun watchEventFromJson(o: JSONObject): WatchEvent {
    // Непустые строки из JSON-массива; нет массива — пустой список.
    fun list(key: String): List<String> {
        val arr = o.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            // optString yields an empty string for a missing slot, and blank values are skipped so
            // no empty genre or tag enters the list.
            val s = arr.optString(i)
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }
    return WatchEvent(
        id = o.optString("id"),
        title = o.optString("title"),
        kind = o.optString("kind", "SKIP"),
        at = o.optLong("at"),
        rating = o.optInt("rating"),
        runtime = o.optInt("runtime"),
        type = o.optString("type", "MOVIE"),
        seasons = o.optInt("seasons"),
        year = o.optInt("year"),
        genres = list("genres"),
        popularity = o.optDouble("popularity", 0.0),
        sourceRating = o.optDouble("sourceRating", 0.0),
        origLang = o.optString("origLang"),
        director = o.optString("director"),
        tags = list("tags"),
        poster = o.optString("poster")
    )
}

// ── Сегментация периода ───────────────────────────────────────────────────
// Любой период отсчитывается от [now]: WEEK → −7 дней, MONTH → −1 месяц, YEAR → −1 год.
// Текущий диапазон = [from, now], предыдущий = [prevFrom, from).
// Для ALL границ нет (null).
fun recapBounds(period: RecapPeriod, now: Long): Pair<Long, Long>? {
    val cal = Calendar.getInstance().apply { timeInMillis = now }
    fun shift(field: Int, value: Int): Long {
        // Each shift works on a clone, so both bounds are measured from the same now instead of
        // the second shift stacking on the first.
        val c = cal.clone() as Calendar
        c.add(field, value)
        return c.timeInMillis
    }
    return when (period) {
        // First value starts the current window, second starts the previous one; for WEEK with now
        // on day 15 that is day 8 and day 1. Month shifts follow the calendar, so one month back
        // from 31 March lands on the last day of February.
        RecapPeriod.WEEK -> shift(Calendar.DAY_OF_YEAR, -7) to shift(Calendar.DAY_OF_YEAR, -14)
        RecapPeriod.MONTH -> shift(Calendar.MONTH, -1) to shift(Calendar.MONTH, -2)
        RecapPeriod.YEAR -> shift(Calendar.YEAR, -1) to shift(Calendar.YEAR, -2)
        RecapPeriod.ALL -> null
    }
}

fun recapPeriodLabel(period: RecapPeriod, now: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = now }
    val months = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    )
    val short = when (period) {
        RecapPeriod.WEEK  -> "7 дней"
        RecapPeriod.MONTH -> "30 дней"
        RecapPeriod.YEAR  -> "12 месяцев"
        RecapPeriod.ALL   -> "всё время"
    }
    // Calendar.MONTH is zero-based, so it indexes the genitive month list directly: WEEK at 5
    // March gives "7 дней · по 5 марта"; ALL gets no date.
    return if (period == RecapPeriod.ALL) short
    else "$short · по ${cal.get(Calendar.DAY_OF_MONTH)} ${months[cal.get(Calendar.MONTH)]}"
}

// ── Лучший тайтл периода ─────────────────────────────────────────────────────
fun recapBestTitle(titles: List<RecapTitle>): RecapTitle? = titles.maxWithOrNull(
    // сначала по моей оценке, потом по оценке источника, потом по дате
    compareBy<RecapTitle> { it.mine }
        .thenBy { it.source }
        .thenBy { it.at }
)

fun recapWeekdayIndex(at: Long): Int {
    // понедельник = 0, воскресенье = 6
    val c = Calendar.getInstance().apply { timeInMillis = at }
    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; adding 5 and taking mod 7 maps Monday (2)
    // to 0 and Sunday (1) to 6.
    return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7
}

/**
 * HOUR_OF_DAY is 0–23 in the device zone, matching the 24 slots of hourHistogram.
 */
fun recapHour(at: Long): Int {
    val c = Calendar.getInstance().apply { timeInMillis = at }
    return c.get(Calendar.HOUR_OF_DAY)
}

// ── Цепочка повтора для статистики ───────────────────────────────────────
//  Последняя отметка WATCHED на id. Повтор — все остальные отметки
//  WATCHED, но не ниже 0.
fun latestWatches(events: List<WatchEvent>): List<WatchEvent> =
    events.filter { it.kind == "WATCHED" }
        .groupBy { it.id }
        .values.mapNotNull { g -> g.maxByOrNull { e -> e.at } }

/**
 * Every WATCHED mark beyond the latest one per id is a rewatch: an id marked watched three times
 * adds 2.
 */
fun countRewatches(events: List<WatchEvent>): Int =
    (events.count { it.kind == "WATCHED" } -
        latestWatches(events).size).coerceAtLeast(0)

// ── Снимок тайтла для рекапа ─────────────────────────────────────────────────
fun recapTitleOf(e: WatchEvent): RecapTitle = RecapTitle(
    e.id, e.title, e.year,
    e.rating, e.sourceRating,
    e.genres, e.at, e.type,
    e.poster
)

// ── Жанры периода ──────────────────────────────────────────────────────────
fun recapGenresOf(watches: List<WatchEvent>, limit: Int = 6): List<RecapGenre> {
    // Counts genre hits, not titles: a title with two genres adds one to each canonical key, and
    // genres whose key is blank are ignored.
    val freq = HashMap<String, Int>()
    for (e in watches) {
        for (g in e.genres) {
            val canon = tasteGenreKey(g)
            if (canon.isBlank()) continue
            freq[canon] = (freq[canon] ?: 0) + 1
        }
    }
    val total = freq.values.sum()
    // With no usable genre the result is empty, which also keeps the share below from dividing by
    // zero.
    if (total <= 0) return emptyList()
    // Sorted by count descending with ties broken by key, then cut to limit; the share is a
    // percent of all hits, so 3 drama and 1 comedy hits give 75 and 25, and shares need not add up
    // to 100 once the list is cut.
    return freq.entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(limit)
        .map {
            RecapGenre(
                it.key, tasteGenreLabel(it.key),
                it.value, (it.value * 100.0 / total).roundToInt()
            )
        }
}

// ── Сводка качества ─────────────────────────────────────────────────────────
//  Разница: моя оценка − оценка источника / 2.
fun recapQualityOf(watches: List<WatchEvent>): RecapQuality {
    var stricter = 0; var matched = 0; var looser = 0
    var sumDelta = 0.0; var n = 0
    for (e in watches) {
        val my = e.rating
        val source = e.sourceRating
        // Only events with both my rating and a source rating above zero take part; the rest
        // affect neither n nor the average.
        if (my <= 0 || source <= 0.0) continue
        // The source rating is halved onto the star scale, and a gap within ±0.5 counts as
        // matched: my 4 against source 7.0 gives 3.5, d = 0.5, matched; my 3 against 8.0 gives d =
        // −1, stricter.
        val sourceStars = source / 2.0
        val d = my - sourceStars
        n++; sumDelta += d
        when {
            d < -0.5 -> stricter++
            d > 0.5  -> looser++
            else     -> matched++
        }
    }
    // The average gap is 0.0 when nothing qualified, so an empty set reads as neither strict nor
    // loose.
    return RecapQuality(
        n, stricter, looser,
        matched, if (n > 0) sumDelta / n else 0.0
    )
}

fun recapStreakDays(events: List<WatchEvent>, now: Long = System.currentTimeMillis()): Int {
    // Считаем дни с хотя бы одной отметкой WATCHED и шагаем назад
    // от сегодня (или вчера, если сегодня ты ещё ничего не отметил).
    val days = events.filter { it.kind == "WATCHED" }.map { recapDayKey(it.at) }.toSet()
    if (days.isEmpty()) return 0
    val cal = Calendar.getInstance().apply { timeInMillis = now }
    var streak = 0
    // Without a WATCHED mark today, counting starts from yesterday, so an unfinished today does
    // not reset the streak; marks on yesterday and the two days before give 3, and the first day
    // without a mark ends the loop.
    if (recapDayKey(cal.timeInMillis) !in days) cal.add(Calendar.DAY_OF_YEAR, -1)
    while (recapDayKey(cal.timeInMillis) in days) {
        streak++
        cal.add(Calendar.DAY_OF_YEAR, -1)
    }
    return streak
}

// ── Конструктор рекапа ──────────────────────────────────────────────────────
fun buildRecap(
    now: Long = System.currentTimeMillis(),
    events: List<WatchEvent>,
    period: RecapPeriod = RecapPeriod.MONTH,
    taste: TasteVector = TasteVector()
): Recap {
    // ALL yields no bounds, so both stay null: the whole log is current, the previous window is
    // empty, and every delta compares against zero.
    val (fromBound, prevBound) = recapBounds(period, now) ?: (null to null)

    // «Период» = отметки в интервале [fromBound..now]; «прошлый период» =
    // [prevBound..fromBound).
    val curLog: List<WatchEvent> = if (fromBound == null) events
        else events.filter { it.at >= fromBound && it.at <= now }
    val prevLog: List<WatchEvent> = if (fromBound == null || prevBound == null) emptyList()
        else events.filter { it.at >= prevBound && it.at < fromBound }

    // Only the latest WATCHED mark per id counts as a completed title, so rewatches inside the
    // window do not inflate counts, runtime or averages.
    val curComplete = latestWatches(curLog)
    val prevComplete = latestWatches(prevLog)

    // Every non-MOVIE type is counted as a series here, and runtime below sums films only.
    val curMovies = curComplete.filter { it.type == "MOVIE" }
    val curSeries  = curComplete.filter { it.type != "MOVIE" }

    val curRuntime = curMovies.sumOf { it.runtime }
    val curRated = curComplete.filter { it.rating > 0 }
    // Wishlist and skip counts use distinct ids, so repeated marks on one title count once.
    val curWant = curLog.filter { it.kind == "WANT" }.map { it.id }.toSet()
    val curSkip = curLog.filter { it.kind == "SKIP" }.map { it.id }.toSet()

    // Completion share is completed titles over completed plus skipped ids: 6 watched and 2
    // skipped give 75 percent, and an empty period gives 0.
    val curTotal = curComplete.size + curSkip.size
    val curRewatches = countRewatches(curLog)
    val prevWatchedCount = prevComplete.size
    val prevRuntime = prevComplete.filter { it.type == "MOVIE" }.sumOf { it.runtime }
    val prevRatedCount = prevComplete.filter { it.rating > 0 }.size
    val prevGenres = recapGenresOf(prevComplete, 99).size

    // Hours come from film minutes only, e.g. 270 minutes give 4.5.
    val curHours = curRuntime / 60.0
    val curSessions = statsSessions(curRuntime)

    val numbers = RecapNumbers(
        curComplete.size,
        curMovies.size,
        curSeries.size,
        curRewatches,
        curWant.size,
        curSkip.size,
        curRuntime,
        curHours,
        curSessions,
        curRated.size,
        if (curRated.isEmpty()) 0.0
            else curRated.sumOf { it.rating.toDouble() } / curRated.size,
        if (curTotal == 0) 0 else (curComplete.size * 100.0 / curTotal).roundToInt()
    )

    // Each delta pairs this window's value with the previous window's; the rating pair stores
    // averages times ten rounded to an integer, so 3.84 becomes 38, and the previous average is
    // recomputed inline over rated titles.
    val deltas = listOf(
        RecapDelta("watched", "Просмотрено",
            curComplete.size, prevWatchedCount),
        RecapDelta("hours", "Минуты фильмов",
            curRuntime, prevRuntime),
        RecapDelta("genres", "Жанров",
            recapGenresOf(curComplete).size, prevGenres),
        RecapDelta("want", "В вишлисте",
            curWant.size, prevLog.filter { it.kind == "WANT" }
                .map { it.id }.toSet().size),
        RecapDelta("skipped", "Пропущено",
            curSkip.size, prevLog.filter { it.kind == "SKIP" }
                .map { it.id }.toSet().size),
        RecapDelta("rating", "Средняя оценка ×10",
            (numbers.avgRating * 10).roundToInt(),
            (prevRatedCount.let { if (it == 0) 0.0 else
                prevComplete.filter { it.rating > 0 }.sumOf { e -> e.rating.toDouble() } / it })
                .let { (it * 10).roundToInt() })
    )

    // The most frequent genre label drives the archetype, the blurb and the hero line; with no
    // genres it is null.
    val topGenreList = recapGenresOf(curComplete)
    val topLabel = topGenreList.firstOrNull()?.label

    // Архетип, заголовок и lead-фраза — по самому частому жанру периода.
    val (archEmoji, archTitle) = statsArchetype(topLabel)
    val heroLine = statsHeroLine(curComplete.size, topLabel, period == RecapPeriod.YEAR)

    // The best title and the top five share one ordering: my rating, then source rating, then the
    // most recent mark.
    val bestTitle = recapBestTitle(curComplete.map { recapTitleOf(it) })
    val topTitles = curComplete
        .sortedWith(
            compareByDescending<WatchEvent> { it.rating }
                .thenByDescending { it.sourceRating }
                .thenByDescending { it.at }
        )
        .take(5)
        .map { recapTitleOf(it) }

    // Оси вкуса по просмотренному за период.
    val axes = tasteAxes(
        TasteFacts(
            curComplete.map { it.year },
            curComplete.map { it.popularity },
            curComplete.flatMap { it.genres },
            curMovies.map { it.runtime }
        )
    )

    val quality = recapQualityOf(curComplete)

    // Дни недели/часы строятся по последней отметке WATCHED на каждый id периода.
    val weekdays = IntArray(7)
    val hours = IntArray(24)
    for (e in curComplete) {
        val wd = recapWeekdayIndex(e.at)
        weekdays[wd]++
        hours[recapHour(e.at)]++
    }

    val tags = tasteTopTags(taste)
    val topDirector = tasteTopDirector(taste)

    // busiestDay and busiestHour skip zero buckets, so they are null for an empty period, and on a
    // tie maxByOrNull keeps the lowest index. Streak and achievements read the full log rather
    // than the window, and empty is true only when the period has no completed, wishlist or
    // skipped titles.
    return Recap(
        period,
        recapPeriodLabel(period, now),
        numbers,
        deltas,
        archEmoji,
        archTitle,
        statsTypeBlurb(topLabel),
        heroLine,
        topGenreList,
        axes,
        bestTitle,
        topTitles,
        weekdays.toList(),
        // индекс самого активного дня недели; null — нет данных
        weekdays.indices.filter { weekdays[it] > 0 }.maxByOrNull { weekdays[it] },
        hours.toList(),
        // час с макс. активностью; null — нет данных
        hours.indices.filter { hours[it] > 0 }.maxByOrNull { hours[it] },
        quality,
        tags,
        topDirector,
        recapStreakDays(events, now),
        recapAchievements(events, quality),
        curComplete.isEmpty() && curWant.isEmpty() && curSkip.isEmpty()
    )
}

/**
 * Builds a zero-padded year-month-day key in the device time zone, with +1 because Calendar.MONTH
 * is zero-based; equal keys mean the same local day, which the streak set relies on.
 */
fun recapDayKey(at: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = at }
    val month = (c.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
    val day = c.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
    return "${c.get(Calendar.YEAR)}-$month-$day"
}

// ── Достижения. Локальные, не зависят от сервера. ────────────────────────────
fun recapAchievements(events: List<WatchEvent>, quality: RecapQuality): List<Achievement> {
    // An achievement is done once progress reaches target, and shown progress is capped at target,
    // so 12 of 10 shows as 10 and counts as done.
    fun item(
        id: String,
        emoji: String,
        title: String,
        desc: String,
        progress: Int,
        target: Int
    ) = Achievement(id, emoji, title, desc, progress >= target, progress.coerceAtMost(target), target)

    // Counts use one latest WATCHED event per id over the whole log, so rewatches never move
    // progress; only films add minutes, and only the exact type SERIES counts as a series.
    val watchedLog = latestWatches(events)
    val totalWatched = watchedLog.size
    val totalSeries = watchedLog.count { it.type == "SERIES" }
    val totalMinutes = watchedLog.filter { it.type == "MOVIE" }
        .sumOf { it.runtime }
    val distinctGenres = watchedLog.flatMap { it.genres }
        .map { tasteGenreKey(it) }.filter { it.isNotBlank() }.toSet().size
    // The streak here uses the default current clock, and the critic count comes from the quality
    // passed in by the caller.
    val streak = recapStreakDays(events)
    val stricter = quality.stricter

    return listOf(
        item("first", "🎟️", "Первый сеанс",
            "первый просмотренный тайтл",
            totalWatched, 1),
        item("ten", "🔟", "Десятка",
            "10 просмотренных тайтлов",
            totalWatched, 10),
        item("fifty", "🏆", "Полсотни",
            "50 просмотренных тайтлов",
            totalWatched, 50),
        item("series", "📺", "Сериальный марафон",
            "5 сериалов в журнале",
            totalSeries, 5),
        item("genres", "🧭", "Широкий вкус",
            "5 разных жанров",
            distinctGenres, 5),
        item("minutes", "⏳", "1000 минут",
            "1000 минут фильмов",
            totalMinutes / 60,
            16),  // ≈ 1000 минут в часах
        item("streak", "🔥", "Три дня подряд",
            "серия из 3 дней",
            streak, 3),
        item("critic", "🧐", "Строже критиков",
            "3 фильма ниже оценки критиков",
            stricter, 3)
    )
}

// ── Гистограмма по часам ────────────────────────────────────────────────────
//  4-часовые бакеты для UI.
fun recapHourBuckets(hours: List<Int>): List<Pair<String, Int>> {
    // 4-часовые бакеты: 00–03, 04–07, … 20–23
    val out = ArrayList<Pair<String, Int>>(6)
    // Six buckets of four hours each; hours past the end of a short list count as zero, so hours
    // 20–23 holding 1, 0, 2, 0 give the pair labelled 20–23 with sum 3.
    for (bucket in 0 until 6) {
        val from = bucket * 4
        var sum = 0
        for (h in from until (from + 4)) sum += hours.getOrElse(h) { 0 }
        // Labels are the zero-padded first and last hour joined by an en dash, e.g. 04–07.
        val label = "${"%02d".format(from)}–${"%02d".format(from + 3)}"
        out.add(label to sum)
    }
    return out
}
