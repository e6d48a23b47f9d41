package app.elnelio

import kotlin.random.Random

/**
 * ПАГИНАЦИОННЫЙ КУРСОР — чистая логика «куда листать дальше», без UI и сети.
 *
 *   • жёсткий потолок — `totalPages` из ответа TMDB (`total_pages`): курсор,
 *     дошедший до потолка, означает, что каталог кончился.
 *   • мягкий стоп — полоса сухих страниц (не добавили в колоду ни одной кандидатуры).
 *   • рандомный режим — стоп, когда использовано достаточно уникальных страниц.
 */
class PageCursor(startPage: Int = 1, val randomPages: Boolean = false) {
    /** Следующая ещё не запрошенная страница. */
    var nextPage: Int = startPage
        /**
         * Only notePage advances this, once per processed page, random pages included; resetSoft
         * leaves it alone.
         */
        private set

    /** Потолок из ответа TMDB; null — ещё не запрашивали. */
    var totalPages: Int? = null
        private set

    /** Полоса страниц подряд без единой кандидатуры. */
    var dryStreak = 0
        private set

    /** Уже использованные рандомные страницы диковин — повторяться нельзя. */
    val usedRandomPages = mutableSetOf<Int>()

    /** Кончился каталог. */
    val hardDone: Boolean get() = totalPages != null && nextPage > totalPages!!

    /** Мягкий стоп: пять сухих страниц подряд. */
    val softDone: Boolean get() = dryStreak >= DRY_PAGE_LIMIT

    /** Рандомный режим исчерпан: использовано 20 уникальных рандомных страниц
     *  (либо totalPages, если потолок каталога ниже). */
    val randomDone: Boolean get() = randomPages && usedRandomPages.size >= minOf(RANDOM_PAGE_POOL, totalPages ?: RANDOM_PAGE_POOL)

    /** Каталог обыскан: дальше листать нечего. */
    val done: Boolean get() = hardDone || softDone || randomDone

    /** Одна страница прошла: записать новый потолок и счётчик сухих. */
    fun notePage(totalPages: Int?, addedToDeck: Int) {
        // A null or negative total keeps the last known ceiling. Zero is stored, so hardDone and
        // randomDone turn true at once.
        if (totalPages != null && totalPages >= 0) this.totalPages = totalPages
        // With start 1 and 3 total pages, three calls leave nextPage at 4, and 4 > 3 sets
        // hardDone.
        nextPage++
        dryStreak = if (addedToDeck > 0) 0 else dryStreak + 1
    }

    /** Свободная рандомная страница для диковин; null — режим выключен. */
    fun randomCandidate(random: Random): Int? =
        if (randomPages) pickRandomDiscoverPage(totalPages, usedRandomPages, random) else null

    /** Рандомная страница диковин прошла: пометить её использованной + обычный
     *  учёт страницы. */
    fun noteRandomPage(page: Int, totalPages: Int?, addedToDeck: Int) {
        // Added to a set, so a repeated page does not bring randomDone closer; only distinct pages
        // count.
        usedRandomPages += page
        notePage(totalPages, addedToDeck)
    }

    /** Сухая полоса обнуляется, курсор остаётся на месте. */
    fun resetSoft() { dryStreak = 0 }

}
