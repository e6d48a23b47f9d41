package app.elnelio

// The effective filter set a deck was loaded under: type/language/genre filters, the exclude-set,
// taste-WITH and taste-WITHOUT genre sets, the runtime bounds, the era band and the rating floors
// (numeric fields default to 0).
data class DeckProfile(
    val typeFilter: String = "ALL",
    val langFilter: String? = null,
    val genreKeys: Set<String> = emptySet(),
    val tasteWithGenreKeys: Set<String> = emptySet(),
    val tasteWithoutGenreKeys: Set<String> = emptySet(),
    val minRuntime: Int = 0,
    val maxRuntime: Int = 0,
    val excludeGenreKeys: Set<String> = emptySet(),
    val eraYearFrom: Int = 0,
    val eraYearTo: Int = 0,
    val ratingMin: Double = 0.0,
    val votesMin: Int = 0,
)
