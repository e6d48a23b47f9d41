package app.elnelio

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
    // True once either count is positive, such as watched 0 and want 3. Zero or negative values in
    // both give false. Only these two counters are read, not the empty flag, so a recap with
    // genres or tags can still report no numbers.
    val hasNumbers: Boolean
        get() = numbers.watched > 0 || numbers.want > 0
}
