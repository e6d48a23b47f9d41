/*
 * Forwards the key and both taste sets unchanged to Api.fetchCatalog.
 */
package app.elnelio

suspend fun fetchFreshCatalog(
    key: String,
    tasteWith: Set<String>,
    tasteWithout: Set<String>,
): List<TitleItem> = Api.fetchCatalog(key, tasteWith, tasteWithout)
