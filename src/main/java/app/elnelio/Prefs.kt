package app.elnelio

/**
 * Настройки приложения.
 *
 *  - typeFilter    — фильтр по типу, по умолчанию "ALL"
 *  - genres        — множество выбранных жанров
 *  - mood          — настроение, по умолчанию "ANY"
 *  - context       — контекст просмотра, по умолчанию "AUTO"
 *  - autoContext   — авто-выбор контекста
 *  - freeText      — «желание на вечер» свободным текстом
 *  - ratingMin     — мин. рейтинг
 *  - runtimeMax    — макс. длительность (минуты), 0 = без лимита
 *  - yearFrom/To   — диапазон годов (0 = без лимита с этой стороны)
 *  - hideWatched   — не показывать уже просмотренное
 */
data class Prefs(
    val typeFilter: String = "ALL",
    val genres: Set<String> = emptySet(),
    val mood: String = "ANY",
    val context: String = "AUTO",
    val autoContext: Boolean = true,
    val freeText: String = "",

    val ratingMin: Float = 0f,
    val runtimeMax: Int = 0,
    val yearFrom: Int = 0,
    val yearTo: Int = 0,
    val langs: Set<String> = emptySet(),
    val excludeGenres: Set<String> = emptySet(),
    val hideWatched: Boolean = false,
    val presets: List<FilterPreset> = emptyList(),

    // Формула скоринга — оси со значением по умолчанию 0.5 (без приоритета).
    val era: Float = 0.5f,
    val eraSet: Boolean = false,
    val ratingVsPop: Float = 0.5f,
    val hitsVsRare: Float = 0.5f,

    /** Ночной режим, по умолчанию "AUTO". */
    val nightMode: String = "AUTO",

    /** Пользовательский TMDB api_key. */
    val tmdbKey: String = "",
    /** URL ленты обновлений; пусто = не задан. */
    val updateFeedUrl: String = "",
    /** Когда (ms) последний раз делали проверку обновлений. */
    val updateLastCheckMs: Long = 0L,
    /** Id этого устройства; пусто = ещё не задан. */
    val matchDeviceId: String = "",
)
