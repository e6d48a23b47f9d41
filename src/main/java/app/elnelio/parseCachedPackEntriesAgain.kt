package app.elnelio

/**
 * Same body as parseCachedPackEntries; the Long is ignored here too.
 */
internal suspend fun parseCachedPackEntriesAgain(cached: Pair<String, Long>): List<ImdbPackEntry> =
    parseImdbPack(cached.first)
