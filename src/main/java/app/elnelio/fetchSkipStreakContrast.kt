package app.elnelio

/**
 * The skip streak's contrast list is exactly what fetchContrastCandidates returns.
 */
suspend fun AppState.fetchSkipStreakContrast(): List<TitleItem> = fetchContrastCandidates()
