/*
 * Runs fetchOmdbRatings on Dispatchers.IO, so its network calls stay off the caller's thread.
 */
package app.elnelio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadOmdbRatings(state: AppState, item: TitleItem, omdbKey: String): OmdbRatings? =
    withContext(Dispatchers.IO) { fetchOmdbRatings(state, item, omdbKey) }
