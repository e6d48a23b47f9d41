package app.elnelio

/**
 * This is the same value as PHI_INV2 but written as its own literal, so changing one does not
 * change the other.
 */
const val SWIPE_THRESHOLD_FRACTION = 0.382f

const val CASCADE_MIN_BUFFER = 3

const val SMART_EXPANSION_MIN_BUFFER = 5

const val CATALOG_SAVE_DEBOUNCE_MS = 2_000L

const val DECK_TARGET_AHEAD = 12

const val DRY_PAGE_LIMIT = 5

const val FILL_TARGET_AHEAD = 10
const val FILL_MAX_PAGES = 4

const val TVMAZE_WELL_PAGES = 25
// 30 дней в миллисекундах; считаем в Long, иначе Int переполнится.
const val SKIP_BAN_MS = 30L * 24 * 60 * 60 * 1000   // 2_592_000_000
const val SKIP_AMNESTY_COUNT = 30

const val RANDOM_PAGE_POOL = 20

const val ERA_STEP_COUNT = 5

const val HOPPER_PAGE_POOL = 10
private val DECADE_HOPPER_STARTS = listOf(1990, 2000, 2010)

const val TMDB_FAIL_LIMIT = 4

const val CINEMETA_PAGES_PER_GENRE = 6

const val CINEMETA_PAGE_SIZE = 50

const val IMDB_PACK_URL = "https://raw.githubusercontent.com/example-user/example-repo/main/imdb_pack.json"
const val IMDB_PACK_BATCH_SIZE = 40
const val IMDB_PACK_PRIORITY_POOL_MULTIPLIER = 3
// Кэш пакета живёт неделю.
const val IMDB_PACK_CACHE_TTL_MS = 7L * 24 * 60 * 60 * 1000

/**
 * This matches the last path segment of IMDB_PACK_URL.
 */
const val IMDB_PACK_CACHE_FILE = "imdb_pack.json"

private val animatedGenreNames = setOf(
    "animation",
    "anime",
    "\u0430\u043d\u0438\u043c\u0430\u0446\u0438\u044f",
    "\u043c\u0443\u043b\u044c\u0442\u0444\u0438\u043b\u044c\u043c",
    "cartoons",
    "\u0430\u043d\u0438\u043c\u0435",
)

/**
 * Lookups are exact and case-sensitive, which is why spelling variants such as "Sci-Fi", "SciFi"
 * and "Science Fiction" each need their own key.
 */
private val genreRu = mapOf(
    "Action" to "Боевик",
    "Adventure" to "Приключения",
    "Comedy" to "Комедия",
    "Crime" to "Криминал",
    "Documentary" to "Документальное",
    "Drama" to "Драма",
    "Family" to "Семейное",
    "Kids" to "Детское",
    "Children" to "Детское",
    "Fantasy" to "Фэнтези",
    "Suspense" to "Триллер",
    "History" to "История",
    "Horror" to "Ужасы",
    "Music" to "Музыка",
    "Mystery" to "Детектив",
    "Romance" to "Мелодрама",
    "Sci-Fi" to "Фантастика",
    "SciFi" to "Фантастика",
    "Science-Fiction" to "Фантастика",
    "Science Fiction" to "Фантастика",
    "Thriller" to "Триллер",
    "War" to "Военное",
    "Western" to "Вестерн",
    "War & Politics" to "Война и политика",
    "Supernatural" to "Мистика",
    "Biography" to "Биография",
    "TV Movie" to "Телефильм",
    "Talk" to "Ток-шоу",
    "Talk Show" to "Ток-шоу",
    "Game Show" to "Игровое шоу",
    "Reality" to "Реалити",
    "News" to "Новости",
    "Soap" to "Мыльная опера",
    "Politics" to "Политика",
    "Espionage" to "Шпионское",
    "Legal" to "Юридическое",
    "Medical" to "Медицинское",
    "Nature" to "О природе",
    "Food" to "Кулинария",
    "Travel" to "Путешествия",
    "Sports" to "Спорт",
    "DIY" to "Сделай сам",
)

// Шаги цепочки расширения по порядку.
private val EXPANSION_STEP_ORDER = listOf(
    ExpansionStep.CROSSOVER,
    ExpansionStep.RECOMMENDATIONS,
    ExpansionStep.DECADE_HOPPER,
    ExpansionStep.SKIP_AMNESTY,
    ExpansionStep.IMDB_PACK
)

/**
 * The pattern is anchored at both ends and needs at least one digit, so "tt0111161" matches but
 * "tt", "xtt1" and "tt1a" do not.
 */
private val imdbPackIdPattern = Regex("^tt\\d+$")

// Жанр (по-русски, в нижнем регистре) → ближайший жанровый термин iTunes.
private val ITUNES_GENRE_TERMS = mapOf(
    "боевик" to "Action & Adventure",
    "приключения" to "Action & Adventure",
    "военное" to "Action & Adventure",
    "комедия" to "Comedy",
    "криминал" to "Thriller",
    "детектив" to "Thriller",
    "мистика" to "Thriller",
    "триллер" to "Thriller",
    "документальное" to "Documentary",
    "драма" to "Drama",
    "биография" to "Drama",
    "история" to "Drama",
    "телефильм" to "Drama",
    "война и политика" to "Drama",
    "семейное" to "Kids & Family",
    "детское" to "Kids & Family",
    "фэнтези" to "Sci-Fi & Fantasy",
    "фантастика" to "Sci-Fi & Fantasy",
    "ужасы" to "Horror",
    "музыка" to "Musicals",
    "мелодрама" to "Romance",
    "вестерн" to "Western",
)
/**
 * These are fixed iTunes terms, separate from the per-genre map above.
 */
private val ITUNES_BASE_GENRE_TERMS = listOf(
    "Action & Adventure",
    "Comedy",
    "Drama",
    "Thriller",
    "Horror",
    "Sci-Fi & Fantasy",
    "Romance",
    "Documentary",
)

// Жанр (по-русски, в нижнем регистре) → жанр Cinemeta.
private val CINEMETA_GENRE_TERMS = mapOf(
    "боевик" to "Action",
    "приключения" to "Adventure",
    "комедия" to "Comedy",
    "криминал" to "Crime",
    "детектив" to "Mystery",
    "мистика" to "Mystery",
    "документальное" to "Documentary",
    "драма" to "Drama",
    "биография" to "Biography",
    "история" to "History",
    "семейное" to "Family",
    "детское" to "Family",
    "фэнтези" to "Fantasy",
    "фантастика" to "Science Fiction",
    "ужасы" to "Horror",
    "музыка" to "Music",
    "мелодрама" to "Romance",
    "триллер" to "Thriller",
    "военное" to "War",
    "вестерн" to "Western",
    "телефильм" to "Drama",
    "война и политика" to "War",
)
/**
 * These are fixed Cinemeta genres, separate from the per-genre map above.
 */
private val CINEMETA_BASE_GENRES = listOf(
    "Drama",
    "Comedy",
    "Thriller",
    "Action",
    "Adventure",
    "Romance",
    "Horror",
    "Crime",
    "Science Fiction",
    "Mystery",
)

// Смежные жанры для каждого жанра.
private val GENRE_NEIGHBORS = mapOf(
    "ужасы" to listOf("мистика", "триллер"),
    "мистика" to listOf("ужасы", "фэнтези"),
    "фэнтези" to listOf("мистика", "фантастика"),
    "фантастика" to listOf("фэнтези", "боевик"),
    "боевик" to listOf("фантастика", "приключения"),
    "приключения" to listOf("боевик", "семейное"),
    "семейное" to listOf("приключения", "комедия"),
    "комедия" to listOf("семейное", "мелодрама"),
    "мелодрама" to listOf("комедия", "драма"),
    "драма" to listOf("мелодрама", "криминал"),
    "криминал" to listOf("драма", "детектив"),
    "детектив" to listOf("криминал", "триллер"),
    "триллер" to listOf("детектив", "ужасы"),
    "вестерн" to listOf("история"),
    "история" to listOf("вестерн", "военное"),
    "военное" to listOf("история"),
    "биография" to listOf("документальное"),
    "документальное" to listOf("биография"),
    "детское" to listOf("музыка"),
    "музыка" to listOf("детское"),
)

/**
 * 21 modules per side is the smallest QR symbol (version 1).
 */
const val MATCH_QR_SIZE = 21
const val MATCH_DOWNLOAD_URL = "https://app.example/apk/latest.apk"
const val MATCH_PRIVACY_NOTE =
    "Комнату видит каждый, у кого есть код; передаются только названия и вердикты."

const val DEFAULT_UPDATE_FEED_URL = "https://app.example/feed/version.json"
const val REFRESH_IDLE_WINDOW_MS = 2_500L
const val REFRESH_IDLE_RATE = 60f
/**
 * Five minutes is 300_000 ms. The trailing L makes the result a Long.
 */
const val UPDATE_CHECK_INTERVAL_MS = 5 * 60 * 1000L
const val UPDATE_RETRY_INTERVAL_MS = 30_000L

const val SESSION_STATUS_SUCCESS = 0
const val SESSION_STATUS_PENDING_USER_ACTION = -1

// Золотое сечение и обратные к нему величины.
const val PHI = 1.618f
/**
 * This equals PHI − 1 and 1 / PHI, rounded to three places.
 */
const val PHI_INV = 0.618f
/**
 * This is 1 − PHI_INV, so 0.618 + 0.382 = 1 and the two fractions split a whole at the golden
 * ratio.
 */
const val PHI_INV2 = 0.382f

const val SWIPE_Y_RESISTANCE = 0.3f
const val SWIPE_ROTATION_DEG = 15f
const val SWIPE_SPRING_STIFFNESS = 1500f
/**
 * A ratio below 1 is underdamped, so the card overshoots slightly before it settles.
 */
const val SWIPE_SPRING_DAMPING_RATIO = 0.75f
const val DRAG_GLOW_MAX_ALPHA = 0.55f
