/*
 * Holds one title record with its ratings, vote count, genres and a TV flag.
 */
package app.elnelio

data class ImdbPackEntry(
    val imdbId: String,
    val primaryTitle: String,
    val originalTitle: String,
    val year: Int,
    val genres: List<String>,
    val rating: Double,
    val votes: Int,
    val isTv: Boolean
)
