/*
 * Parses pack entries from the cached text, ignoring the paired Long.
 */
package app.elnelio

internal suspend fun parseCachedPackEntries(cached: Pair<String, Long>): List<ImdbPackEntry> =
    parseImdbPack(cached.first)
