package app.elnelio

// Быстрый фасет тип-контента из чипов: ВСЕ / ТОЛЬКО ФИЛЬМЫ / ТОЛЬКО СЕРИАЛЫ /
// ДОРАМЫ.
enum class ShelfChip { ALL, MOVIES, SERIES, DORAMA }
