/*
 * Immutable record of one media title: its id, name, year, overview and media type, plus a poster
 * that may be null.
 */
package app.elnelio

data class MatchDeckCard(
    val id: String,
    val title: String,
    val year: Int,
    val poster: String?,
    val overview: String,
    val type: MediaType,
)
