package app.elnelio

/**
 * Same body as parseCachedPackEntries, for the cache kept when the download fails; the Long is
 * ignored here too.
 */
internal suspend fun parseStaleCachedPackEntries(cached: Pair<String, Long>): List<ImdbPackEntry> =
    parseImdbPack(cached.first)
