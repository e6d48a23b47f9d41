/*
 * Writes the given watch events to the store as the log.
 */
package app.elnelio

internal suspend fun saveWatchLogToStore(state: AppState, events: List<WatchEvent>) {
    state.store.saveWatchLog(events)
}
