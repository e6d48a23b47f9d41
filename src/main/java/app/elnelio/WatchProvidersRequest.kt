/*
 * Fetches TMDB watch providers for an item through Api.tmdbWatchProviders.
 */
package app.elnelio

suspend fun fetchWatchProviders(tmdbKey: String, item: TitleItem): List<Api.WatchProvider> =
    Api.tmdbWatchProviders(tmdbKey, item)
