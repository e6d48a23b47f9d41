/*
 * Hands the items and the at value to the receiver's store.saveCatalog.
 */
package app.elnelio

suspend fun AppState.saveCatalogNow(items: List<TitleItem>, at: Long) {
    store.saveCatalog(items, at)
}
