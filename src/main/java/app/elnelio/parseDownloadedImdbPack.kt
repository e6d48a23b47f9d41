/*
 * Parses pack entries straight from a downloaded JSON array.
 */
package app.elnelio

import org.json.JSONArray

internal suspend fun parseDownloadedImdbPack(downloaded: JSONArray): List<ImdbPackEntry> =
    parseImdbPack(downloaded)
