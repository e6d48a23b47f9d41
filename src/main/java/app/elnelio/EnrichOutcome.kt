package app.elnelio

// What an enrich write-back gained: per-key plot/rating pairs, keys found to be animated,
// TMDB ids and original languages.
data class EnrichOutcome(
    val gained: Map<String, Pair<String, String>>,
    val animatedFound: Set<String>,
    val tmdbIds: Map<String, Int>,
    val origLangs: Map<String, String>,
)
