package app.elnelio

/** Статистика источника: страницы, элементы и последняя ошибка. */
data class SourceStat(
    val pages: Int = 0,
    val items: Int = 0,
    val lastError: String = "",
)
