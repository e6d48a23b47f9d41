package app.elnelio

/* Состояние TMDB-ключа. */
enum class TmdbKeyStatus { NONE, CHECKING, ACTIVE, INVALID, UNREACHABLE }
