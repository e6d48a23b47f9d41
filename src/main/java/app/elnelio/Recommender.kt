package app.elnelio

import java.util.Calendar

/** Подбор ленты: разбор описания, профили критериев и ранжирование каталога. */
object Recommender {

    // ─────────── «Описание свободным текстом» → фильтры ───────────

    fun parseFreeText(raw: String): ParsedRequest = QueryIntentExtractor.extract(raw)

    /** Короткое «применено: …» для UI поиска */
    fun appliedSummary(p: ParsedRequest): String {
        // Прямой запрос по названию — без жанрово-настроенческого шума.
        p.searchQuery?.let { return "по запросу: «$it»" }
        val parts = mutableListOf<String>()
        if (p.addGenres.isNotEmpty()) parts += p.addGenres.joinToString(", ") { genreName(it).lowercase() }
        // Moods other than the three listed add nothing.
        when (p.mood) {
            "LIGHT" -> parts += "лёгкое"; "TENSE" -> parts += "напряжённое"; "THINK" -> parts += "чтобы подумать"
        }
        when (p.context) {
            "TOGETHER" -> parts += "для двоих"; "BED" -> parts += "перед сном"; "ROAD" -> parts += "в дорогу"
            "ALONE" -> parts += "для одного"; "FRIENDS" -> parts += "для компании"; "FAMILY" -> parts += "для семьи"
        }
        // Формат показываем явно; «сериал» не пишем, если его уже называет регион.
        if (p.typeFilter == "MOVIE") parts += "фильм"
        else if (p.typeFilter == "SERIES" && p.langFilter == null) parts += "сериал"
        // Применённый регион (язык оригинала) тоже показываем явно.
        p.langFilter?.let { lf ->
            when (lf) {
                "ja" -> parts += "японские сериалы"
                "ko" -> parts += "корейские дорамы"
                "tr" -> parts += "турецкие сериалы"
                "zh" -> parts += "китайские дорамы"
                "fr" -> parts += "французское кино"
                "da,sv,no" -> parts += "скандинавское кино"
                else -> {}
            }
        }
        // Exactly 0.5 reads as classic.
        p.eraShift?.let { parts += if (it <= 0.5f) "классика" else "новинки" }
        if (p.maxMinutes > 0) parts += "до ${p.maxMinutes} мин"
        if (p.minMinutes > 0) parts += "от ${p.minMinutes} мин"
        // Only the exact pair Horror + Thriller gets the combined phrase.
        if (p.excludeGenres.isNotEmpty()) parts += if (p.excludeGenres == setOf("Horror", "Thriller")) "без ужасов и триллеров" else "без ${p.excludeGenres.joinToString(", ") { genreName(it).lowercase() }}"
        if (p.keywords.isNotEmpty()) parts += "по словам: ${p.keywords.joinToString(", ")}"
        return parts.joinToString(" · ")
    }

    // ─────────── Авто-масштабирование под контекст ───────────

    /** Авто-контекст из текущего времени суток и дня недели (для вкладки «Подбор»).
     *  Возвращает (context, пояснение, mood). Логика:
     *   · 23:00–04:59 — поздно → лёгкое перед сном
     *   · пятница с 17:00 — один, любое настроение
     *   · сб/вс 10:00–17:59 — выходной день → для всей семьи
     *   · вс ≥18:00 — вечер воскресенья → перед сном, лёгкое
     *   · 06:00–11:59 в рабочий день — утро → в дорогу, лёгкое
     *   · будни 18:00–22:59 — вечер → один, любое настроение
     *   · иначе — один, любое
     */
    fun autoContext(now: Calendar = Calendar.getInstance()): Triple<String, String, String> {
        val h = now.get(Calendar.HOUR_OF_DAY)
        val dow = now.get(Calendar.DAY_OF_WEEK)
        val isWeekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY
        // Branch order matters: late night wins over every day rule, and Friday 17:00+ is caught
        // before the weekday evening. Saturday 18:00–22:59 and weekday 12:00–16:59 fall through to
        // the default.
        return when {
            // Поздняя ночь (перед сном): короткое лёгкое.
            h >= 23 || h < 5 -> Triple("BED", "Сейчас поздно — подобрал короткое и спокойное перед сном.", "LIGHT")
            // Вечер пятницы.
            dow == Calendar.FRIDAY && h >= 17 -> Triple("ALONE", "Пятница, вечер — время большого кино, подобрал популярное и яркое.", "ANY")
            // Выходной день: для всей семьи.
            isWeekend && h in 10..17 -> Triple("FAMILY", "Выходной день — подобрал то, что хорошо смотреть всей семьёй или не спеша.", "ANY")
            // Вечер воскресенья — завтра на работу, поэтому лёгкое.
            dow == Calendar.SUNDAY && h >= 18 -> Triple("BED", "Воскресенье вечером — завтра на работу, поэтому короткое и лёгкое.", "LIGHT")
            // Утро рабочего дня — в дорогу.
            h in 6..11 && !isWeekend -> Triple("ROAD", "Утро будничного дня — подобрал короткое, что удобно смотреть между делами.", "LIGHT")
            // Будний вечер 18:00–22:59.
            !isWeekend && h in 18..22 -> Triple("ALONE", "Вечер будничного дня — подобрал кино, под которое хорошо отдыхать после дня.", "ANY")
            else -> Triple("ALONE", "Подобрал по времени дня: спокойно и без лишней длины.", "ANY")
        }
    }

    /** Верхняя граница длины в минутах для контекста: «перед сном» — 100,
     *  «в дорогу» — 70 (0 = без ограничения). */
    fun contextDurationCap(context: String): Int = when (context) {
        "BED" -> 100
        "ROAD" -> 70
        else -> 0
    }

    // ─────────── Подбор ───────────

    /** Каноничный ключ жанра: имя жанра в нижнем регистре. */
    fun canonicalGenreKey(g: String): String = genreName(g).lowercase()

    /** Жанры, заданные явно: из свободного текста, а без него — выбранные вручную плюс из текста. */
    fun explicitGenres(prefs: Prefs, parsed: ParsedRequest): Set<String> =
        if (prefs.freeText.isNotBlank()) parsed.addGenres else prefs.genres + parsed.addGenres

    /** Профиль критериев под режим подбора: в «По описанию» ручные настройки
     *  сбрасываются к нейтральным и работает только описание; в «Фильтрах» —
     *  наоборот, описание не учитывается. */
    fun profileFor(mode: SearchMode, prefs: Prefs, parsed: ParsedRequest): Pair<Prefs, ParsedRequest> = when (mode) {
        // Neutral 0.5 sliders make the era and hits-vs-rare terms contribute nothing in scoreItem.
        SearchMode.BY_DESCRIPTION -> prefs.copy(
            genres = emptySet(), typeFilter = "ALL", mood = "ANY", context = "ALONE", autoContext = false,
            era = 0.5f, ratingVsPop = 0.5f, hitsVsRare = 0.5f,
        ) to parsed
        // An empty ParsedRequest leaves every parsed override null or ANY, so prefs decide alone.
        SearchMode.BY_FILTERS -> prefs.copy(freeText = "") to ParsedRequest()
    }

    /**
     * Профиль только по авто-контексту времени суток: ручные настройки
     * и описание сброшены.
     */
    fun contextOnlyProfile(prefs: Prefs, now: Calendar = Calendar.getInstance()): Pair<Prefs, ParsedRequest> {
        // autoContext is turned off because the context has already been fixed from the clock
        // here.
        val auto = autoContext(now)
        return prefs.copy(
            genres = emptySet(), typeFilter = "ALL", mood = auto.third, context = auto.first, autoContext = false,
            freeText = "", era = 0.5f, ratingVsPop = 0.5f, hitsVsRare = 0.5f,
        ) to ParsedRequest()
    }

    /**
     * Different keys can map to the same display name, hence distinct.
     */
    fun explicitGenreNames(prefs: Prefs, parsed: ParsedRequest): List<String> =
        explicitGenres(prefs, parsed).map { genreName(it) }.distinct()

    fun effectiveSelectedGenres(prefs: Prefs, parsed: ParsedRequest): Set<String> {
        val explicit = explicitGenres(prefs, parsed)
        // Context genres apply only when no genre was chosen explicitly.
        return if (explicit.isEmpty()) explicit + parsed.contextGenres else explicit
    }

    private fun moodGenres(mood: String): Set<String> = when (mood) {
        "THINK" -> setOf("Drama", "History", "Mystery", "Sci-Fi")
        "TENSE" -> setOf("Thriller", "Horror", "Crime", "Mystery", "Action")
        "LIGHT" -> setOf("Comedy", "Romance", "Family", "Adventure")
        else -> emptySet()
    }

    /** Пускает ли тайтл в деку: вердикты, санитарная проверка, русская версия,
     *  без анимации, тип, регион и критерии [specFor]. */
    fun deckEligible(
        t: TitleItem,
        prefs: Prefs,
        parsed: ParsedRequest,
        verdicts: Map<String, Verdict>,
        ignoreGenre: Boolean = false,
        now: Long = System.currentTimeMillis(),
        genreKeysOverride: Set<String>? = null,
    ): Boolean {
        // Verdicts are checked first, so the sanitize-reject counter only sees titles that were
        // not already blocked.
        if (verdictBlocks(verdicts[t.id], now)) return false
        if (sanitizeRejectReason(t) != null) { AppLog.noteSanitizeReject(); return false }
        if (!hasRu(t)) return false
        // Анимация в деку не попадает.
        if (isAnimated(t)) return false
        // Тип из описания важнее ручного.
        val typeFilter = parsed.typeFilter ?: prefs.typeFilter
        // Any typeFilter other than ALL, MOVIE or SERIES rejects every title.
        if (typeFilter != "ALL" &&
            (typeFilter != "MOVIE" || t.type != MediaType.MOVIE) &&
            (typeFilter != "SERIES" || t.type != MediaType.SERIES)
        ) return false
        // Фильтр по языку оригинала.
        val langFilter = parsed.langFilter
        if (langFilter != null && !regionAdmits(langFilter, t.origLang)) return false
        // The spec uses the same now as the verdict check. ignoreGenre is applied after the
        // override, so it wins and clears genres entirely.
        return specFor(prefs, parsed, Calendar.getInstance().apply { timeInMillis = now })
            .let { spec -> if (genreKeysOverride != null) spec.copy(includeGenres = genreKeysOverride) else spec }
            .let { spec -> if (ignoreGenre) spec.copy(includeGenres = emptySet()) else spec }
            .admits(t)
    }

    fun buildDeck(
        catalog: List<TitleItem>,
        prefs: Prefs,
        parsed: ParsedRequest,
        verdicts: Map<String, Verdict>,
        likedGenres: Map<String, Int>,
        tasteGenres: Map<String, Int> = emptyMap(),
        /** Множитель бонуса за жанры настроения. */
        moodFactor: Double = 1.0,
        /** Ключи жанров, заменяющие выбранные при отборе и ранжировании. */
        genreKeysOverride: Set<String>? = null,
        /** Любимые режиссёры (счётчики из лайков) для буста персонализации. */
        tasteDirectors: Map<String, Int> = emptyMap(),
    ): List<TitleItem> {
        val effEra = parsed.eraShift ?: prefs.era
        val effMood = if (parsed.mood != "ANY") parsed.mood else prefs.mood

        // Целевые жанры: явные (вручную / из описания) + жанры настроения.
        val moodGen = moodGenres(effMood)
        // Explicit genres are also in moodTargets, but related excludes wantedKeys, so they are
        // never counted twice.
        val moodTargets = (explicitGenres(prefs, parsed) + moodGen).map { canonicalGenreKey(it) }.toSet()

        // Выбранные жанры в каноничных ключах (или переданная замена).
        val wantedKeys = genreKeysOverride
            ?: effectiveSelectedGenres(prefs, parsed).map { canonicalGenreKey(it) }.toSet()
        val hasSubgenreWant = wantedKeys.isNotEmpty()

        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        // Empty or low-popularity catalogs still divide by at least 1.0, so popN never divides by
        // zero and stays at most 1 relative to the catalog maximum.
        val maxPop = (catalog.maxOfOrNull { it.popularity } ?: 1.0).coerceAtLeast(1.0)
        // Keys are trimmed and lowercased the same way as the lookup in scoreItem, so director
        // names match regardless of case.
        val tasteDirectorsLower = tasteDirectors.mapKeys { it.key.trim().lowercase() }
        val baseSpec = specFor(prefs, parsed)

        // The main pass is ordered by orderScored with the base spec and capped at 300 before
        // diversifying.
        val out = orderScored(
            catalog.asSequence()
                .filter { deckEligible(it, prefs, parsed, verdicts, genreKeysOverride = genreKeysOverride) }
                .map {
                    it to scoreItem(
                        thisYear, effEra, maxPop, prefs, likedGenres, parsed, moodTargets,
                        effMood, wantedKeys, moodFactor, tasteGenres, tasteDirectorsLower, it,
                    )
                }
                .toList(),
            baseSpec,
        ).take(300)
        // Фолбэк: если без выбранных жанров ничего не прошло, ослабляем критерии.
        if (out.isEmpty() && !hasSubgenreWant) {
            val now = System.currentTimeMillis()
            // The fallback only runs when no genres were wanted. It zeroes the year bounds
            // and, unlike deckEligible, applies no type or region filter.
            val fallbackSpec = baseSpec.copy(yearFrom = 0, yearTo = 0)
            val fallback = catalog.asSequence()
                .filter { !verdictBlocks(verdicts[it.id], now) }
                .filter { sanitizeRejectReason(it) == null }
                .filter { hasRu(it) }
                .filter { !isAnimated(it) }
                .filter { fallbackSpec.admits(it) }
                .sortedByDescending { scoreItem(
                    thisYear, effEra, maxPop, prefs, likedGenres, parsed, moodTargets,
                    effMood, wantedKeys, moodFactor, tasteGenres, tasteDirectorsLower, it,
                ) }
                .take(300).toList()
            return diversifyDeck(fallback)
        }
        return diversifyDeck(out)
    }

    /**
     * Скоринг тайтла — общий для основного прохода [buildDeck] и его фолбэка.
     */
    private fun scoreItem(
        thisYear: Int, effEra: Float, maxPop: Double, prefs: Prefs,
        likedGenres: Map<String, Int>, r: ParsedRequest,
        moodTargets: Set<String>, effMood: String, wantedKeys: Set<String>,
        moodFactor: Double, tasteGenres: Map<String, Int>,
        tasteDirectorsLower: Map<String, Int>, t: TitleItem,
    ): Double {
        // Year is scaled from 1960 up to the current year, clamped to 0..1: with the current year
        // 2024, a 1992 title gives 32/64 = 0.5. An unknown year (0) counts as 0.4, and the divisor
        // is at least 1.
        val recent = if (t.year > 0) ((t.year - 1960).toDouble() / (thisYear - 1960).coerceAtLeast(1)).coerceIn(0.0,1.0) else 0.4
        // At era 0.5 both branches give 0. At era 1.0 the score equals recent, and at era 0.0 it
        // equals 1 - recent. Era 0.75 with recent 0.5 gives 0.25.
        val eraScore = if (effEra >= 0.5f) (effEra * 2 - 1) * recent else (1 - recent) * ((1f - effEra) * 2 - 1f)
        var s = 0.0
        s += 3.0 * eraScore
        val popN = t.popularity / maxPop
        val trust = ratingTrust(t.source, t.ratingSource)
        // Rating is centred on 6.2 with a span of 2.8, so 9.0 maps to +1 and 3.4 to -1, then
        // scaled by source trust. A rating of 0 counts as missing and adds nothing.
        val ratingN = if (t.rating > 0) ((t.rating - 6.2) / 2.8).coerceIn(-1.0,1.0) * trust else 0.0
        // ratingVsPop 1 weighs only popularity and 0 weighs only rating. At 0.5 each gets weight
        // 1.5.
        s += 3.0 * prefs.ratingVsPop * popN + 3.0 * (1f - prefs.ratingVsPop) * ratingN
        // Небольшой бонус новинкам.
        if (t.isNew) s += 0.35 + 0.45 * recent
        // hitsVsRare ≥ 0.5 поднимает редкое, ниже — популярное.
        s += if (prefs.hitsVsRare >= 0.5f) (1 - popN) * (prefs.hitsVsRare * 2 - 1f) * 1.6
        else popN * ((1f - prefs.hitsVsRare) * 2 - 1f) * 1.6
        // likedGenres is looked up by the raw genre string, unlike tasteGenres, which uses the
        // canonical key.
        for (g in t.genres) s += 0.35 * (likedGenres[g] ?: 0)
        // Есть ли в описании хоть какой-то сигнал.
        val hasTextSignal = r.addGenres.isNotEmpty() || r.keywords.isNotEmpty() ||
            r.mood != "ANY" || r.context != null || r.eraShift != null
        // Буст за совпадение с целевыми жанрами; штрафа за промах нет.
        if (moodTargets.isNotEmpty()) {
            val moodTargetSet = moodGenres(effMood)
                .map { canonicalGenreKey(it) }.toSet()
            val weight = if (hasTextSignal) 2.4 else 1.4
            val exact = t.genres.count { canonicalGenreKey(it) in wantedKeys }
            val direct = t.genres.count {
                canonicalGenreKey(it).let { key ->
                    key in moodTargetSet && key !in wantedKeys
                }
            }
            val related = t.genres.count {
                canonicalGenreKey(it).let { key ->
                    key in moodTargets && key !in wantedKeys && key !in moodTargetSet
                }
            }
            // exact, direct and related are disjoint by construction, and only direct is scaled by
            // moodFactor. Weight 2.4 with one exact and one direct genre at moodFactor 0.5 gives
            // 2.4 + 1.2 = 3.6.
            s += exact * weight + related * weight + direct * weight * moodFactor
        }
        if (tasteGenres.isNotEmpty()) {
            val gs = t.genres.mapNotNull { tasteGenres[canonicalGenreKey(it)]?.takeIf { v -> v > 0 } }
            // The bonus is the average taste count times 0.15, capped at 1.5, which is reached at
            // an average of 10.
            if (gs.isNotEmpty()) s += (gs.average() * 0.15).coerceAtMost(1.5)
        }
        if (tasteDirectorsLower.isNotEmpty() && t.director.isNotBlank()) {
            val liked = tasteDirectorsLower[t.director.trim().lowercase()] ?: 0
            // Each like adds 0.25, capped at 1.25 (five likes).
            if (liked > 0) s += (liked * 0.25).coerceAtMost(1.25)
        }
        if (hasTextSignal) {
            val tText = t.title.lowercase(); val oText = t.overview.lowercase()
            val w = if (hasTextSignal) 2.0 else 1.2
            // Each keyword found in the lowercased title or overview adds w once, however often it
            // occurs.
            for (kw in r.keywords) if (tText.contains(kw) || oText.contains(kw)) s += w
        }
        return s
    }
}
