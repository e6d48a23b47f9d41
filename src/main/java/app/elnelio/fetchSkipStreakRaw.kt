package app.elnelio

/**
 * The raw skip-streak list is exactly what fetchContrastCandidates returns.
 */
suspend fun AppState.fetchSkipStreakRaw(): List<TitleItem> = fetchContrastCandidates()
