/*
 * Turns a downloaded pack array into its JSON text for caching.
 */
package app.elnelio

import org.json.JSONArray

internal suspend fun downloadedImdbPackRaw(downloaded: JSONArray): String = downloaded.toString()
