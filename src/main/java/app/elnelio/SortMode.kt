package app.elnelio

enum class SortMode {
    /** Хиты И редкость. */
    BALANCED,
    /** Только хиты — проверенные временем. */
    HITS,
    /** Только высокий рейтинг. */
    RATING,
    /** Свежие. */
    FRESH,
    /** Редкое — глубже. */
    RARE,
}
