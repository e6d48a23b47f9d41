package app.elnelio

import java.util.Calendar
import kotlin.math.roundToInt

/**
 * One-decimal rating text for UI strings ("7.0", "7.5"), built without
 * locale-dependent formatting.
 */
fun ratingFormat(v: Double): String {
    // Integer arithmetic keeps the separator a dot in every locale. For example, 7.46 gives 75
    // tenths, which prints as "7.5".
    val tenths = (v * 10.0).roundToInt()
    return "${tenths / 10}.${tenths % 10}"
}

fun langAdmits(
    codes: Set<String>,
    origLang: String,
): Boolean {
    // An empty code set means no language filter, so every title passes.
    if (codes.isEmpty()) return true
    val lang = origLang.trim().lowercase()
    // With a filter active, a title with a blank original language never passes.
    if (lang.isEmpty()) return false
    return lang in codes
}

/**
 * Year window for the criteria: the explicit UI years win, then an era taken
 * from the text, then the era slider if it was set; (0, 0) means no window.
 */
fun yearWindow(
    prefs: Prefs,
    parsed: ParsedRequest,
    currentYear: Int,
): Pair<Int, Int> {
    // Either explicit year alone is enough to win, so a one-sided window such as (2005, 0) is
    // returned as is.
    if (prefs.yearFrom > 0 || prefs.yearTo > 0) return prefs.yearFrom to prefs.yearTo
    parsed.eraShift?.let { shift ->
        val step = eraStep(eraStepIndexForValue(shift), currentYear)
        return step.yearFrom to step.yearTo
    }
    if (prefs.eraSet) {
        val step = eraStep(eraStepIndexForValue(prefs.era), currentYear)
        return step.yearFrom to step.yearTo
    }
    return 0 to 0
}

/**
 * Build the shared [QuerySpec] from prefs and the parsed request; values taken
 * from the text win over prefs where present.
 */
fun specFor(
    prefs: Prefs,
    parsed: ParsedRequest,
    now: Calendar = Calendar.getInstance(),
): QuerySpec {
    val genres = Recommender.effectiveSelectedGenres(prefs, parsed)
        .map(Recommender::canonicalGenreKey).toSet()
    // Anything also in the include set is subtracted, so a genre both included and excluded stays
    // included.
    val exclude = (parsed.excludeGenres + prefs.excludeGenres)
        .map(Recommender::canonicalGenreKey).toSet() - genres
    // "ANY" from the text means the text named no mood, so the prefs mood applies.
    val mood = if (parsed.mood != "ANY") parsed.mood else prefs.mood
    val context =
        parsed.context ?: if (prefs.context == "AUTO") {
            // With automatic context off, an "AUTO" setting falls back to "ALONE".
            if (prefs.autoContext) Recommender.autoContext(now).first else "ALONE"
        } else {
            prefs.context
        }
    val (yearFrom, yearTo) = yearWindow(prefs, parsed, now.get(Calendar.YEAR))
    // This is the smallest positive cap, and 0 means no cap. For example, text 100, prefs 0 and a
    // context cap of 120 give 100.
    val timeMax =
        listOf(parsed.maxMinutes, prefs.runtimeMax, Recommender.contextDurationCap(context))
            .filter { it > 0 }
            .minOrNull() ?: 0
    // Copying keeps prefs.langs unchanged and keeps its order, with the text language appended
    // last.
    val langs = LinkedHashSet(prefs.langs).apply { parsed.langFilter?.let { add(it) } }
    // The rating-vs-popularity extremes are checked first. For example, ratingVsPop 0.2 with
    // hitsVsRare 0.9 gives RATING, not RARE.
    val sort =
        when {
            prefs.ratingVsPop <= 0.25f -> SortMode.RATING
            prefs.ratingVsPop >= 0.75f -> SortMode.HITS
            prefs.hitsVsRare <= 0.25f -> SortMode.HITS
            prefs.hitsVsRare >= 0.75f -> SortMode.RARE
            else -> SortMode.BALANCED
        }
    // A rating floor from the text can only raise the manual one. A hits-leaning slider
    // (hitsVsRare at most 0.25) also requires 300 votes.
    return QuerySpec(
        type = parsed.typeFilter ?: prefs.typeFilter,
        includeGenres = genres,
        excludeGenres = exclude,
        mood = mood,
        context = context,
        yearFrom = yearFrom,
        yearTo = yearTo,
        ratingMin = maxOf(prefs.ratingMin.toDouble(), parsed.ratingMin),
        votesMin = if (prefs.hitsVsRare <= 0.25f) 300 else 0,
        runtimeMin = parsed.minMinutes,
        runtimeMax = timeMax,
        langs = langs,
        sort = sort,
        ratingVsPop = prefs.ratingVsPop,
        hitsVsRare = prefs.hitsVsRare,
    )
}

/** Label for a chip of an excluded genre. */
fun excludeChipLabel(src: String): String = "Кроме: " + genreName(src)

/**
 * Chips describing the active criteria; chips derived from the parsed text
 * come last and are marked with fromText = true.
 */
fun criteriaRail(prefs: Prefs, parsed: ParsedRequest): List<CriteriaChip> {
    val chips = mutableListOf<CriteriaChip>()
    // Any other type value, such as "ALL", adds no chip.
    when (prefs.typeFilter) {
        "MOVIE" -> chips += CriteriaChip("type", "Только фильмы")
        "SERIES" -> chips += CriteriaChip("type", "Только сериалы")
    }
    // One chip per canonical genre key.
    prefs.genres
        .groupBy(Recommender::canonicalGenreKey)
        .forEach { (key, names) ->
            chips += CriteriaChip("genre:$key", genreName(names.first()))
        }
    prefs.excludeGenres
        .groupBy(Recommender::canonicalGenreKey)
        .forEach { (key, names) -> chips += CriteriaChip("exclude:$key", excludeChipLabel(names.first())) }
    when (prefs.mood) {
        "LIGHT" -> chips += CriteriaChip("mood", "Лёгкое")
        "TENSE" -> chips += CriteriaChip("mood", "Напряжённое")
        "THINK" -> chips += CriteriaChip("mood", "Подумать")
    }
    when (prefs.context) {
        "TOGETHER" -> chips += CriteriaChip("context", "Вдвоём")
        "FRIENDS" -> chips += CriteriaChip("context", "С друзьями")
        "FAMILY" -> chips += CriteriaChip("context", "С семьёй")
        "BED" -> chips += CriteriaChip("context", "Перед сном")
        "ROAD" -> chips += CriteriaChip("context", "В дороге")
        "ALONE" -> chips += CriteriaChip("context", "Один")
    }
    // The same yearWindow used by specFor is applied here, so the chip shows the window that is
    // actually queried.
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    val uiYearWindow = yearWindow(prefs, parsed, currentYear)
    if (uiYearWindow.first > 0 || uiYearWindow.second > 0) {
        val label = when {
            uiYearWindow.first > 0 && uiYearWindow.second > 0 -> "${uiYearWindow.first}–${uiYearWindow.second}"
            uiYearWindow.first > 0 -> "с ${uiYearWindow.first}"
            else -> "до ${uiYearWindow.second}"
        }
        // Marked as coming from text unless the explicit years or the era slider were set.
        chips += CriteriaChip("years", label, fromText = !prefs.eraSet && prefs.yearFrom == 0 && prefs.yearTo == 0)
    }
    prefs.langs.forEach { chips += CriteriaChip("lang:$it", langLabel(it)) }
    if (prefs.ratingMin > 0f)
        chips += CriteriaChip("rating", "★ от " + ratingFormat(prefs.ratingMin.toDouble()))
    if (prefs.runtimeMax > 0) chips += CriteriaChip("runtime", "до ${prefs.runtimeMax} мин")
    // The text rating gets a chip only when it is stricter than the manual one, matching the maxOf
    // in specFor.
    if (parsed.ratingMin > prefs.ratingMin)
        chips += CriteriaChip("rating", "★ от " + ratingFormat(parsed.ratingMin), fromText = true)
    // Из текста, не дублирующее ручное исключение.
    parsed.excludeGenres
        .filter { src -> prefs.excludeGenres.none { Recommender.canonicalGenreKey(it) == Recommender.canonicalGenreKey(src) } }
        .groupBy(Recommender::canonicalGenreKey)
        .forEach { (key, srcs) -> chips += CriteriaChip("exclude:$key", excludeChipLabel(srcs.first()), fromText = true) }
    // Из текста: ограничение длительности, если оно строже ручного.
    if (parsed.maxMinutes > 0 && (prefs.runtimeMax == 0 || parsed.maxMinutes < prefs.runtimeMax))
        chips += CriteriaChip("runtime", "до ${parsed.maxMinutes} мин", fromText = true)
    if (parsed.minMinutes > 0)
        chips += CriteriaChip("runtimeMin", "от ${parsed.minMinutes} мин", fromText = true)
    return chips
}

/**
 * Codes without a label are shown uppercased.
 */
fun langLabel(code: String): String = when (code) {
    "en" -> "Английский"
    "ko" -> "Корея"
    "ja" -> "Япония"
    "zh" -> "Китай"
    "tr" -> "Турция"
    "fr" -> "Франция"
    "da,sv,no" -> "Скандинавия"
    else -> code.uppercase()
}

/** Labelled year windows. */
fun yearWindows(now: Calendar = Calendar.getInstance()): List<Pair<Pair<Int, Int>, String>> {
    val year = now.get(Calendar.YEAR)
    return listOf(
        0 to 0 to "Любые",
        1980 to 1999 to "1980–1999",
        2000 to 2009 to "2000-е",
        2010 to 2019 to "2010-е",
        2020 to year to "с 2020",
    )
}

/** Language filter chips with human labels. */
fun countryChips(): List<Pair<String, String>> = listOf(
    "ko" to "Корея",
    "ja" to "Япония",
    "zh" to "Китай",
    "tr" to "Турция",
    "fr" to "Франция",
    "da,sv,no" to "Скандинавия",
    "en" to "Англоязычное",
)

fun presetSuggestions(): List<PresetSuggestion> = listOf(
    PresetSuggestion("🌙", "Вечер вдвоём") { resetCriteria(it).copy(mood = "LIGHT", context = "TOGETHER", runtimeMax = 120) },
    PresetSuggestion("👨‍👩‍👧", "Для всей семьи") { resetCriteria(it).copy(mood = "LIGHT", context = "FAMILY", excludeGenres = setOf("Horror", "Thriller", "Crime", "Ужасы", "Триллер", "Криминал")) },
    PresetSuggestion("🎬", "Короткое на ночь") { resetCriteria(it).copy(context = "BED", runtimeMax = 90) },
    PresetSuggestion("🏆", "Только лучшее") { resetCriteria(it).copy(ratingMin = 7f, hitsVsRare = 0f) },
    PresetSuggestion("🈶", "Азиатское") { resetCriteria(it).copy(langs = setOf("ko", "ja", "zh")) },
)

/**
 * Apply a suggestion and save it as a preset whose own [presets] are empty, so
 * saved presets don't nest older ones inside themselves. A saved preset with
 * the same name is replaced.
 */
fun applyPresetSuggestion(
    prefs: Prefs,
    s: PresetSuggestion,
): Prefs {
    val patched = s.patch(prefs)
    val filters = patched.copy(presets = emptyList())
    // The id combines the current time in base 36 with a hash of the name.
    val saved = FilterPreset("p${System.currentTimeMillis().toString(36)}_${s.name.hashCode().toString(36)}", s.name, s.emoji, filters)
    // The old entry with this name is dropped, and the new one goes to the end of the list.
    return patched.copy(presets = prefs.presets.filterNot { it.name == s.name } + saved)
}

/** Suggestions still worth showing (not already saved as a preset by name). */
fun unsavedPresetSuggestions(prefs: Prefs): List<PresetSuggestion> = presetSuggestions().filter { s -> prefs.presets.none { it.name == s.name } }

/**
 * Restore [preset]'s criteria while preserving the preset list and the
 * device/app state of [prefs].
 */
fun applyPreset(
    prefs: Prefs,
    preset: FilterPreset,
): Prefs =
    preset.prefs.copy(
        presets = prefs.presets,
        // Device/app state is untouched by a preset.
        nightMode = prefs.nightMode,
        tmdbKey = prefs.tmdbKey,
        updateFeedUrl = prefs.updateFeedUrl,
        updateLastCheckMs = prefs.updateLastCheckMs,
        matchDeviceId = prefs.matchDeviceId,
    )

/**
 * Copy device/app state (night mode, TMDB key, update feed, match id) from
 * [live] into [local] without touching the applied filters.
 */
fun mergeLiveSettings(local: Prefs, live: Prefs): Prefs =
    local.copy(
        nightMode = live.nightMode,
        tmdbKey = live.tmdbKey,
        updateFeedUrl = live.updateFeedUrl,
        updateLastCheckMs = live.updateLastCheckMs,
        matchDeviceId = live.matchDeviceId,
    )

/** Drop every applied criterion; presets and device/app state are kept. */
fun resetCriteria(prefs: Prefs): Prefs =
    prefs.copy(
        typeFilter = "ALL",
        genres = emptySet(),
        mood = "ANY",
        context = "AUTO",
        autoContext = true,
        freeText = "",
        ratingMin = 0f,
        runtimeMax = 0,
        yearFrom = 0,
        yearTo = 0,
        langs = emptySet(),
        excludeGenres = emptySet(),
        era = 0.5f,
        eraSet = false,
        ratingVsPop = 0.5f,
        hitsVsRare = 0.5f,
    )

/**
 * Remove exactly one chip. Genre and exclude chips are removed by canonical key,
 * so every synonym stored in prefs goes too. Chips from text clear the query.
 */
fun prefsWithoutChip(
    prefs: Prefs,
    chip: CriteriaChip,
): Prefs =
    when {
        // This check must come first. A text chip such as a text "rating" chip clears the query
        // and leaves the manual value alone.
        chip.fromText -> prefs.copy(freeText = "")
        chip.key == "type" -> prefs.copy(typeFilter = "ALL")
        chip.key == "mood" -> prefs.copy(mood = "ANY")
        // This restores automatic context as well, matching resetCriteria.
        chip.key == "context" -> prefs.copy(context = "AUTO", autoContext = true)
        // yearWindow reads both the explicit years and the era slider, so both are cleared.
        chip.key == "years" -> prefs.copy(yearFrom = 0, yearTo = 0, era = 0.5f, eraSet = false)
        chip.key == "rating" -> prefs.copy(ratingMin = 0f)
        chip.key == "runtime" -> prefs.copy(runtimeMax = 0)
        // Removal goes by canonical key, so every synonym behind the chip is removed.
        chip.key.startsWith("genre:") -> {
            val id = chip.key.removePrefix("genre:")
            prefs.copy(
                genres =
                    prefs.genres
                        .filterNot { Recommender.canonicalGenreKey(it) == id }
                        .toSet(),
            )
        }

        chip.key.startsWith("exclude:") -> {
            val id = chip.key.removePrefix("exclude:")
            prefs.copy(
                excludeGenres =
                    prefs.excludeGenres
                        .filterNot { Recommender.canonicalGenreKey(it) == id }
                        .toSet(),
            )
        }

        // Only the exact code is removed, so a combined code like "da,sv,no" goes as one unit.
        chip.key.startsWith("lang:") -> prefs.copy(langs = prefs.langs - chip.key.removePrefix("lang:"))
        else -> prefs
    }

/**
 * Order a scored candidate pool for display: with a [QuerySpec.comparator] sort
 * by it and break ties on score (descending); without one sort by score
 * (descending).
 */
fun orderScored(
    scored: List<Pair<TitleItem, Double>>,
    spec: QuerySpec,
): List<TitleItem> {
    // With no comparator, the order is by score alone.
    val cmp =
        spec.comparator() ?: return scored.sortedByDescending { it.second }.map { it.first }
    // Score, highest first, breaks comparator ties. sortedWith is stable, so any remaining ties
    // keep input order.
    return scored
        .sortedWith(Comparator { a, b -> cmp.compare(a.first, b.first).let { if (it != 0) it else b.second.compareTo(a.second) } })
        .map { it.first }
}

/**
 * Number of catalog titles that pass the base floor, are not blocked by a
 * verdict and are admitted by [spec].
 */
fun criteriaMatchCount(
    catalog: List<TitleItem>,
    spec: QuerySpec,
    verdicts: Map<String, Verdict>,
): Int =
    catalog.count { t ->
        hasRu(t) && !isAnimated(t) && sanitizeRejectReason(t) == null &&
            !verdictBlocks(verdicts[t.id], Long.MAX_VALUE) && spec.admits(t)
    }

/**
 * Per-criterion funnel: how many titles remain after the base floor and after
 * each active criterion (genres, excluded genres, type, country, years, rating,
 * runtime), ending with titles not blocked by a verdict. A step is only added
 * when it removes something.
 */
fun criteriaFunnel(
    catalog: List<TitleItem>,
    spec: QuerySpec,
    verdicts: Map<String, Verdict>,
): List<FunnelStep> {
    // This is the same base floor as criteriaMatchCount, so the counts agree.
    var cur = catalog.filter { hasRu(it) && !isAnimated(it) && sanitizeRejectReason(it) == null }
    val steps = mutableListOf(FunnelStep("В каталоге", cur.size))
    fun stage(
        label: String,
        keep: (TitleItem) -> Boolean,
    ) {
        val next = cur.filter(keep)
        // A stage that removes nothing is left out and does not replace cur.
        if (next.size != cur.size) {
            cur = next
            steps.add(FunnelStep(label, cur.size))
        }
    }
    if (spec.includeGenres.isNotEmpty()) {
        stage("Жанры") { t -> t.genres.any { Recommender.canonicalGenreKey(it) in spec.includeGenres } }
    }
    if (spec.excludeGenres.isNotEmpty()) {
        stage("Без исключённых") { t -> t.genres.none { Recommender.canonicalGenreKey(it) in spec.excludeGenres } }
    }
    if (spec.type != "ALL") {
        stage("Тип") { t ->
            (spec.type == "MOVIE" && t.type == MediaType.MOVIE) ||
                (spec.type == "SERIES" && t.type == MediaType.SERIES)
        }
    }
    if (spec.langCodes.isNotEmpty()) {
        stage("Страна") { t -> langAdmits(spec.langCodes, t.origLang) }
    }
    if (spec.hasYearWindow) {
        // With a window active, a title of unknown year (0) is dropped.
        stage("Годы") { t -> t.year > 0 && (spec.yearFrom <= 0 || t.year >= spec.yearFrom) && (spec.yearTo <= 0 || t.year <= spec.yearTo) }
    }
    if (spec.ratingMin > 0.0) {
        // A title with no rating (0) fails. The 0.0001 margin absorbs rounding when the rating
        // equals the floor.
        stage("Рейтинг") { t -> t.rating > 0 && t.rating + 0.0001 >= spec.ratingMin }
    }
    if (spec.hasRuntimeWindow) {
        // Series, and films with unknown runtime, always pass the runtime stage.
        stage("Длительность") { t ->
            t.type == MediaType.SERIES ||
                t.runtimeMin <= 0 ||
                ((spec.runtimeMin <= 0 || t.runtimeMin >= spec.runtimeMin) && (spec.runtimeMax <= 0 || t.runtimeMin <= spec.runtimeMax))
        }
    }
    // The verdict stage runs after all criteria, so its count matches criteriaMatchCount.
    stage("Без вердиктов") { t -> !verdictBlocks(verdicts[t.id], Long.MAX_VALUE) }
    // The last step is relabelled as the final result.
    if (steps.size > 1) {
        val final = steps.removeAt(steps.size - 1)
        steps.add(final.copy(label = "Подходит"))
    }
    return steps
}
