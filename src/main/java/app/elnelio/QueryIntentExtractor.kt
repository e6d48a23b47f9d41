/*
 * Turns a free-text Russian request into a ParsedRequest by lowercasing it and matching fixed
 * substring lists for companion, tone, genres, keywords, region language, format, era and runtime.
 * Most matches set a field and append a readable phrase to notes, and those phrases become the
 * summary. extract calls extractRegion and extractRuntime, and extractRuntime appends to the same
 * notes list it is given. When no structured field is set, the trimmed raw text is passed on as a
 * search query instead.
 */
package app.elnelio

object QueryIntentExtractor {

    fun extract(raw: String): ParsedRequest {
        // Blank input returns a default ParsedRequest without any matching, so its searchQuery is
        // not filled from the raw text.
        if (raw.isBlank()) {
            return ParsedRequest()
        }
        // Matching is plain substring containment on lowercased text, so stems such as "легк"
        // catch every word form; "ё" and "е" spellings are listed separately because lowercasing
        // does not merge them.
        val t = raw.lowercase()
        val genres = linkedSetOf<String>()
        val keywords = mutableListOf<String>()
        val notes = mutableListOf<String>()
        var companion: String? = null
        var tone = "ANY"
        var format: String? = null
        var novelty: Float? = null
        var languageFilterCsv: String? = null

        // Companion
        if (listOf("в одиночестве", "одному", "для одного", "сам один").any { t.contains(it) }) { companion = "ALONE"; notes += "для одного" }
        // Companion groups run in order and each hit overwrites companion, so the last matching
        // group wins while notes keep every label; "с друзьями перед сном" ends as BED with notes
        // "для компании, перед сном".
        if (listOf("вдвоём", "вдвоем", "с девушкой", "с парнем", "с женой", "с мужем", "свидание", "романтич").any { t.contains(it) }) { companion = "TOGETHER"; notes += "для двоих" }
        if (listOf("с семьёй", "с семьей", "с ребёнком", "с ребенком", "с детьми", "семейн").any { t.contains(it) }) { companion = "FAMILY"; notes += "для семьи" }
        if (listOf("с друзьями", "компани", "вечеринк").any { t.contains(it) }) { companion = "FRIENDS"; notes += "для компании" }
        if (listOf("перед сном", "на ночь", "поспать").any { t.contains(it) }) { companion = "BED"; notes += "перед сном" }
        if (listOf("в дороге", "в поезд", "в самолёт", "в самолет", "в полёт").any { t.contains(it) }) { companion = "ROAD"; notes += "в дорогу" }

        // Tone
        if (listOf("лёгк", "легк", "смеш", "весёл", "весел", "отдохнуть", "расслаб").any { t.contains(it) }) { tone = "LIGHT"; notes += "лёгкое" }
        // Tone follows the same last-wins rule: "смешной триллер" hits LIGHT and then TENSE, so
        // tone is TENSE and both labels stay in notes.
        if (listOf("напряж", "страш", "ужас", "триллер", "адреналин", "пощекотать").any { t.contains(it) }) { tone = "TENSE"; notes += "напряжённое" }
        if (listOf("подумать", "серьёз", "серьез", "глубок", "умн").any { t.contains(it) }) { tone = "THINK"; notes += "чтобы подумать" }

        // Жанры — резать конфликтующие при лёгком запросе
        val excluded = if (listOf("лёгк", "легк", "расслаб").any { t.contains(it) }) {
            setOf("Horror", "Thriller")
        } else emptySet<String>()

        // Расширение жанров при компании
        val extraPreferred = if (companion == "TOGETHER") {
            setOf("Comedy", "Romance") // вдвоём
        } else emptySet<String>()

        // Жанры — основные триггеры
        for ((triggers, genre, label) in listOf(
            Triple(listOf("ужас", "страшн", "страшил"), "Horror", "ужасы"),
            Triple(listOf("комед", "смешн", "юмор"), "Comedy", "комедия"),
            Triple(listOf("драм", "плак", "слёз", "слез"), "Drama", "драма"),
            Triple(listOf("любов", "романт"), "Romance", "мелодрама"),
            Triple(listOf("войн", "военн", "фронт"), "War", "военное"),
            Triple(listOf("космос", "космич", "инопланет"), "Sci-Fi", "фантастика"),
            Triple(listOf("детектив", "расследован"), "Mystery", "детектив"),
            Triple(listOf("преступ", "кримин", "мафи"), "Crime", "криминал"),
            Triple(listOf("триллер", "напряж"), "Thriller", "триллер"),
            Triple(listOf("боевик", "экшен", "погон"), "Action", "боевик"),
            Triple(listOf("приключ"), "Adventure", "приключения"),
            Triple(listOf("мистик", "сверхъестеств", "призрак"), "Supernatural", "мистика"),
            Triple(listOf("историч"), "History", "историческое"),
            Triple(listOf("докум"), "Documentary", "документальное"),
            Triple(listOf("фантаст"), "Sci-Fi", "фантастика"),
            Triple(listOf("фэнтези"), "Fantasy", "фэнтези"),
            Triple(listOf("семейн", "детск"), "Family", "семейное"),
        )) {
            // genres is an insertion-ordered set, so Sci-Fi reached through both "космос" and
            // "фантаст" is stored once; the label check keeps "фантастика" from appearing twice in
            // notes.
            if (triggers.any { t.contains(it) }) {
                genres += genre
                if (label !in notes) notes += label
            }
        }

        // "страшил" — дополнительно триллер
        if (t.contains("страшил")) {
            genres += "Thriller"
            if ("триллер" !in notes) notes += "триллер"
        }

        // "для детей"
        if (t.contains("для детей")) { genres += "Family"; notes += "для детей" }

        // Ключевые слова
        if (t.contains("космос") || t.contains("космич")) { keywords += "space"; keywords += "космос"; notes += "про космос" }
        if (t.contains("инопланет")) { keywords += "инопланет"; keywords += "alien" }
        if (t.contains("призрак")) { keywords += "призрак"; keywords += "ghost" }
        if (t.contains("заброшен")) { keywords += "заброшен" }
        if (t.contains("выжив")) { keywords += "survival"; keywords += "выжив"; notes += "про выживание" }
        if (t.contains("войн") || t.contains("военн")) { keywords += "war" }

        // Регион — язык
        val regionInfo = extractRegion(t)
        languageFilterCsv = regionInfo?.langCsv
        if (regionInfo != null) {
            notes += regionInfo.note
            // Дорамы и подобные региональные запросы → сериалы
            if (regionInfo.doramaFamily) format = "SERIES"
        }

        // Сериал/фильм
        if (t.contains("сериал") || t.contains("дорам")) { if (languageFilterCsv == null) notes += "сериал"; format = "SERIES" }
        if (t.contains("фильм") || t.contains("кино")) { notes += "фильм"; format = "MOVIE" }

        // Novelty
        if (listOf("старое", "старый", "старую", "советск", "классик", "ретро").any { t.contains(it) }) { novelty = 0f; notes += "классика" }
        // If both old and new stems occur, this later check wins and novelty ends at 1f.
        if (listOf("новинк", "новое", "новый", "новую", "свеж", "современн").any { t.contains(it) }) { novelty = 1f; notes += "новинки" }

        // Длительность / время
        val (runtimeMin, runtimeMax) = extractRuntime(t, notes)

        // Freeform only when nothing structured matched; every note-adding branch also sets one of
        // these fields, so freeform requests also have an empty summary.
        val isFreeform = genres.isEmpty() && tone == "ANY" && companion == null &&
            format == null && novelty == null && languageFilterCsv == null &&
            runtimeMax <= 0 && runtimeMin <= 0 && keywords.isEmpty()

        // searchQuery keeps the original casing of the trimmed input, not the lowercased copy.
        return ParsedRequest(
            mood = tone,
            context = companion,
            maxMinutes = runtimeMax,
            typeFilter = format,
            addGenres = genres,
            keywords = keywords,
            summary = if (notes.isEmpty()) "" else "Понял так: ${notes.joinToString(", ")}",
            eraShift = novelty,
            langFilter = languageFilterCsv,
            minMinutes = runtimeMin,
            excludeGenres = excluded,
            contextGenres = extraPreferred,
            searchQuery = if (isFreeform) raw.trim() else null,
        )
    }

    /**
     * langCsv holds one or more comma-separated language codes; doramaFamily tells extract to
     * force the SERIES format.
     */
    data class RegionHit(val langCsv: String, val note: String, val doramaFamily: Boolean)

    /**
     * The first matching branch wins, so "корейское аниме" yields ko; a bare "дорам" with no
     * country falls back to Korean.
     */
    fun extractRegion(t: String): RegionHit? = when {
        t.contains("корейск") -> RegionHit("ko", "корейские дорамы", true)
        t.contains("китайск") -> RegionHit("zh", "китайские дорамы", true)
        t.contains("турецк") -> RegionHit("tr", "турецкие сериалы", true)
        t.contains("японск") -> RegionHit("ja", "японские сериалы", true)
        t.contains("аниме") -> RegionHit("ja", "японское (игровое)", false)
        t.contains("французск") -> RegionHit("fr", "французское кино", false)
        t.contains("скандинавск") -> RegionHit("da,sv,no", "скандинавское кино", false)
        t.contains("дорам") -> RegionHit("ko", "корейские дорамы", true)
        else -> null
    }

    /**
     * Парсит длительность и время вечера. Возвращает Pair(minRuntime, maxRuntime)
     * Кейсы: "до часа", "до полутора", "полтора-два часа", "на вечер", "по 30 минут-до часа"
     */
    fun extractRuntime(t: String, notes: MutableList<String>): Pair<Int, Int> {
        // Zero means no limit for both bounds.
        var minRuntime = 0
        var maxRuntime = 0

        // Полтора / полутора
        if (t.contains("полутор") || t.contains("полтор")) {
            // Setting 95 here blocks every numeric pattern below, because each of them requires
            // maxRuntime to still be 0.
            maxRuntime = 95
            notes += "до полутора часов"
        }

        // 1.5 часа, 1,5 часа
        Regex("""(\d+)[.,](\d+)\s*час""").find(t)?.let { m ->
            val hours = "${m.groupValues[1]}.${m.groupValues[2]}".toDoubleOrNull() ?: 0.0
            if (hours in 0.5..6.0 && maxRuntime == 0) {
                maxRuntime = (hours * 60).toInt() + 5
                notes += "до ${m.groupValues[1]},${m.groupValues[2]} ч"
            }
        }

        // "2 часа", "3 часа"
        Regex("""(\d+)\s*час""").find(t)?.let { m ->
            // проверить — не часть 1,5 часа
            val start = m.range.first
            // In "1,5 часа" the first match is "5 час" at index 2, preceded by a comma, so it is
            // skipped rather than read as 5 hours.
            if (start == 0 || t[start - 1] !in ",.") {
                val hours = m.groupValues[1].toIntOrNull() ?: 0
                if (hours in 1..6 && maxRuntime == 0) {
                    // Whole hours get 10 minutes of slack: "2 часа" gives 130.
                    maxRuntime = hours * 60 + 10
                    notes += "до $hours ч"
                }
            }
        }

        // "30-50 минут", "до 60 минут"
        Regex("""(\d+)\s*мин""").find(t)?.let { m ->
            val mins = m.groupValues[1].toIntOrNull() ?: 0
            // Only the first number directly followed by "мин" counts: in "30-50 минут" the "30"
            // is followed by "-", so 50 is used and the limit becomes 55.
            if (mins in 20..400 && maxRuntime == 0) {
                maxRuntime = mins + 5
                notes += "до $mins мин"
            }
        }

        // "на час", "до часа" — без числа
        if ((t.contains("на час") || t.contains("до часа") || t.contains("коротк")) && maxRuntime == 0) {
            // "коротк" wins over "на час"/"до часа" when both occur, giving 95 instead of 70.
            maxRuntime = if (t.contains("коротк")) 95 else 70
            notes += "короткое"
        }

        // Полнометражное: "длинный" / "на вечер"
        if (listOf("длинн", "на вечер", "эпич").any { t.contains(it) }) {
            // The minimum is set even when a maximum was also found; the check below settles any
            // conflict.
            minRuntime = 130
            notes += "длинное"
        }

        // Защита: минимум не должен быть больше лимита
        if (maxRuntime > 0 && minRuntime > maxRuntime) minRuntime = 0

        return Pair(minRuntime, maxRuntime)
    }
}
