/*
 * Searches by passing the key and query string straight to Api.tmdbSearch.
 */
package app.elnelio

suspend fun runTmdbSearch(key: String, query: String): List<TitleItem> = Api.tmdbSearch(key, query)
