/*
 * Resolves the item's IMDb id through TMDB, then fetches OMDb ratings; returns null if there is no
 * id.
 */
package app.elnelio

suspend fun fetchOmdbRatings(state: AppState, item: TitleItem, omdbKey: String): OmdbRatings? {
    val imdbId = Api.tmdbImdbId(state.prefs.tmdbKey, item) ?: return null
    return Api.omdbRatings(omdbKey, imdbId)
}
