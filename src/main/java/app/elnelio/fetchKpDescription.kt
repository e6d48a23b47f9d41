/*
 * Fetches a description through KinopoiskApi, passing the receiver's kpKey and the entry's Int
 * key.
 */
package app.elnelio

suspend fun AppState.fetchKpDescription(entry: Map.Entry<Int, TitleItem>): String? =
    KinopoiskApi.fetchDescription(kpKey, entry.key)
