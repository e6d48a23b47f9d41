/*
 * Reads shelf items from the store, keyed by string identifier.
 */
package app.elnelio

internal suspend fun loadShelfItemsFromStore(state: AppState): Map<String, TitleItem> =
    state.store.loadShelfItems()
