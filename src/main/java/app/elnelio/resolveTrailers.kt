/*
 * Forwards the key and item to Api.resolveTrailers, returning its TrailerVideo list.
 */
package app.elnelio

suspend fun resolveTrailers(key: String, item: TitleItem): List<Api.TrailerVideo> = Api.resolveTrailers(key, item)
