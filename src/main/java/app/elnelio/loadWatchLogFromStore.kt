/*
 * Reads the saved list of watch events through the store.
 */
package app.elnelio

internal suspend fun loadWatchLogFromStore(state: AppState): List<WatchEvent> = state.store.loadWatchLog()
