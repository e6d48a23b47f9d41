/*
 * Carries mood, context, runtime bounds, type, language, rating, genres, keywords and search
 * query. Defaults are mood ANY, zero numbers, empty collections and summary, and null optionals.
 */
package app.elnelio

data class ParsedRequest(
    val mood: String = "ANY",
    val context: String? = null,
    val maxMinutes: Int = 0,
    val typeFilter: String? = null,
    val addGenres: Set<String> = emptySet(),
    val keywords: List<String> = emptyList(),
    val summary: String = "",
    val eraShift: Float? = null,
    val langFilter: String? = null,
    val minMinutes: Int = 0,
    val ratingMin: Double = 0.0,
    val excludeGenres: Set<String> = emptySet(),
    val contextGenres: Set<String> = emptySet(),
    val searchQuery: String? = null
)
