/*
 * Describes one event about a title and its metadata; every field except id has a default, so
 * partial data still builds an event.
 */
package app.elnelio

/**
 * The kind field is a plain string that defaults to SKIP, not a VerdictKind value.
 */
data class WatchEvent(
    val id: String,
    val title: String = "",
    val kind: String = "SKIP",
    val at: Long = 0,
    val rating: Int = 0,
    val runtime: Int = 0,
    val type: String = "MOVIE",
    val seasons: Int = 0,
    val year: Int = 0,
    val genres: List<String> = emptyList(),
    val popularity: Double = 0.0,
    val sourceRating: Double = 0.0,
    val origLang: String = "",
    val director: String = "",
    val tags: List<String> = emptyList(),
    val poster: String = "",
)
