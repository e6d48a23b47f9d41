package app.elnelio

/* Результат проверки TMDB-ключа. */
enum class TmdbKeyCheck { OK, INVALID, UNREACHABLE }
