package app.elnelio

// Режим поиска: полный фильтр-опрос либо короткий вопрос «про что фильм».
enum class SearchMode { BY_FILTERS, BY_DESCRIPTION }
