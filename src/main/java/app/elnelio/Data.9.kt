package app.elnelio

import java.util.Locale
import kotlin.math.ln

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
    fetchedAt > 0 && now >= fetchedAt && now - fetchedAt < 7L * 24 * 60 * 60 * 1000

/** Update flow: a new version is found when remote versionCode > installed. */
fun isNewerVersion(remoteCode: Int, installedCode: Int): Boolean = remoteCode > installedCode

/** Update check rate limit: a check is due if none was made yet or >= 5 min passed since the last one. */
fun shouldCheckUpdate(lastMs: Long, nowMs: Long): Boolean = lastMs <= 0 || nowMs - lastMs >= 5 * 60 * 1000L

/**
 * Timestamp to store after an update check: success — nowMs (next check in 5 min);
 * failure — shifted back so the 5 min shouldCheckUpdate gate opens again in ~30 s.
 */
fun nextUpdateCheckStamp(nowMs: Long, ok: Boolean): Long =
    if (ok) nowMs else nowMs - (5 * 60 * 1000L - 30_000L)

/**
 * Preferred screen refresh rate: 0 (no preference) on screens up to 60 Hz; otherwise the
 * full rate while moving or recently idle, and 60 Hz after 2.5 s without motion.
 */
fun desiredRefreshRate(maxRate: Float, motionActive: Boolean, idleMs: Long): Float = when {
    // This is checked first, so screens at 60 Hz or below never request a rate, whatever the
    // motion state.
    maxRate <= 60f -> 0f
    motionActive || idleMs < 2500L -> maxRate
    else -> 60f
}

/** Need feed top-up: queue thin (< 10 ahead), fewer than 4 pages fetched in this pass and a source left. */
fun fillShouldContinue(ahead: Int, pagesFetched: Int, sourcesLeft: Boolean): Boolean =
    ahead < 10 && pagesFetched < 4 && sourcesLeft

/** Cascade fires once per fill when the buffer is below 3, sources are exhausted and a seed is available. */
fun cascadeShouldFire(
    buffer: Int,
    sourcesExhausted: Boolean,
    seedAvailable: Boolean,
    alreadyFiredThisFill: Boolean,
): Boolean = buffer < 3 && sourcesExhausted && seedAvailable && !alreadyFiredThisFill

/** Auto-prefetch: few cards left (<= 5), no fill in progress and a source left. */
fun shouldPrefetch(remaining: Int, busy: Boolean, anySourceLeft: Boolean): Boolean =
    remaining <= 5 && !busy && anySourceLeft

/** Smart expansion: runs when the queue is nearly dry (< 5). */
fun smartExpansionShouldRun(buffer: Int): Boolean = buffer < 5

/**
 * Swipe tilt (deg) from horizontal drag offset: 15° per full card width.
 */
fun swipeRotationDeg(offsetX: Float, widthPx: Float): Float =
    if (widthPx > 0f) offsetX / widthPx * 15f else 0f

/**
 * Horizontal drag threshold for commit swipe — 38.2% of card width.
 */
fun swipeThresholdPx(widthPx: Float): Float =
    if (widthPx > 0f) widthPx * 0.382f else 0f

/**
 * Damped vertical card movement during drag (0.3 of the vertical offset).
 */
fun swipeVisualY(offsetY: Float): Float = offsetY * 0.3f

/** Glow color prefers the dark vibrant swatch; otherwise the dominant one. */
fun pickGlowColor(darkVibrant: Int?, dominant: Int?): Int? = darkVibrant ?: dominant
