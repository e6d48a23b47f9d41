/*
 * Reads the saved preferences through the app state's store.
 */
package app.elnelio

internal suspend fun loadPrefsFromStore(state: AppState): Prefs = state.store.loadPrefs()
