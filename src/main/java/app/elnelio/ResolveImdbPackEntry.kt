package app.elnelio

/** Resolves an IMDb Pack [entry] to a full title through [Api.tmdbFindFullByImdbId]. */
internal fun AppState.resolveImdbPackEntry(entry: ImdbPackEntry): TitleItem? =
    Api.tmdbFindFullByImdbId(prefs.tmdbKey, entry)
