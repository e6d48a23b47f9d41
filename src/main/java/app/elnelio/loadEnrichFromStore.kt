/*
 * Reads the stored enrich data through the app state's store.
 */
package app.elnelio

internal suspend fun loadEnrichFromStore(state: AppState) = state.store.loadEnrich()
