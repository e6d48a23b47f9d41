/*
 * Forwards the key and one item to Api.tmdbRecommendations for its list.
 */
package app.elnelio

suspend fun fetchRecommendations(key: String, item: TitleItem): List<TitleItem> = Api.tmdbRecommendations(key, item)
