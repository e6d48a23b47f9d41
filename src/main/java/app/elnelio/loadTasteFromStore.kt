/*
 * Reads the saved taste vector through the app state's store.
 */
package app.elnelio

internal suspend fun loadTasteFromStore(state: AppState): TasteVector = state.store.loadTaste()
