package app.elnelio

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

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
    (kotlin.math.abs(signedFraction).coerceIn(0f, 1f) * 1.4f).coerceIn(0f, 1f) * 0.55f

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
