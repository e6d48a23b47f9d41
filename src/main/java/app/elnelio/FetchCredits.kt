/*
 * Fetches TMDB credits for an item by delegating to Api.tmdbCredits.
 */
package app.elnelio

suspend fun fetchCredits(tmdbKey: String, item: TitleItem): Pair<String, List<String>>? = Api.tmdbCredits(tmdbKey, item)
