/*
 * Hands the raw pack text to the store to keep as cache.
 */
package app.elnelio

internal suspend fun saveImdbPackCache(state: AppState, raw: String) {
    state.store.saveImdbPackCache(raw)
}
